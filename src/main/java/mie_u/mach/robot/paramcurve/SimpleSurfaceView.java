/*
 * Plots the parametric data held by MainActivity on a square graph area with grid lines, scaled
 * tick labels and axis names. A drawing thread started in surfaceCreated runs at about 20 frames
 * per second: each frame it takes one queued event, which either redraws everything once or
 * animates the data point by point. Touch gestures on the UI thread edit the axis ranges in m_Min
 * and m_Max, call setAxis, and queue a redraw. Single taps on the axis areas or the plot call back
 * into MainActivity. While it reads the plot data list, the drawing thread holds the object
 * returned by mainAct.getLockObject().
 */
package mie_u.mach.robot.paramcurve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * SurfaceHolder callbacks start and stop the drawing thread. The gesture callbacks and
 * onTouchEvent turn pans, pinches and taps into changes of the axis ranges.
 */
public class SimpleSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback,
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	private static final String TAG = "SimpleSurfaceView";
	public static final int DEFAULT_WIDTH = 2; // 線の幅
	public static final int TEXT_SIZE = 16; // フォントサイズ

	public static final int DEFAULT_GRAD_SPAN = 10; // グラデーションラインの分割数
	public static final int ID_X = 0; // 座標Ｘ
	public static final int ID_Y = 1; // 座標Ｙ
	public static final int ID_T = 2; // 座標Ｔ
	/**
	 * Event ids passed to queueEvent. processEvent maps EVENT_DRAW and EVENT_ANIME onto the STAT_
	 * values with the same numbers; any other id gives STAT_WAIT.
	 */
	public static final int EVENT_WAIT = 0; // イベント待ち状態
	public static final int EVENT_DRAW = 1; // 再描画
	public static final int EVENT_ANIME = 2; // アニメ開始
	public static final int STAT_WAIT = 0; // 待ち状態
	public static final int STAT_DRAW = 1; // 再描画
	public static final int STAT_ANIME = 2; // アニメ中

	// グラフ領域からのズレ範囲
	private final static int OFS_LEFT = 50; // 左マージン
	private final static int OFS_RIGHT = 10; // 右マージン
	private final static int OFS_TOP = 10; // 上マージン
	private final static int OFS_BOTTOM = 50; // 下マージン

	/**
	 * Indices into m_PenAttr; PT_MAX is that array's length.
	 */
	private final static int PT_DATA = 0; // 座標(データ用)
	private final static int PT_FRAME = 1; // 座標(描画枠用)
	private final static int PT_GRID = 2; // 座標(メモリ用)
	private final static int PT_MAX = 3;

	private MainActivity mainAct = null;

	public RectF m_rcRect = new RectF(); // グラフ領域
	/**
	 * Index ID_X holds the horizontal range and ID_Y the vertical one. The grid, panning, zooming
	 * and setAxis all read or rewrite these bounds.
	 */
	public double[] m_Min = { -10, -10, 0 }; // 最小値(GL座標)
	public double[] m_Max = { 10, 10, 10 }; // 最大値(GL座標)
	/**
	 * The grid draws m_nDiv+1 lines per axis, and one pan step is range/m_nDiv. For example,
	 * -10..10 with 4 divisions gives a step of 5.
	 */
	public int[] m_nDiv = { 4, 4, 40 }; // 分割数

	/**
	 * Pixels per data unit, recomputed in recalcLayout and setAxis. For example, a 900 px square
	 * over -10..10 gives 45.
	 */
	public double[] m_Scale = { 1.0, 1.0 };
	/**
	 * Power-of-ten factors that setAxis derives from CalcPowerScale; tick values are multiplied by
	 * them before formatting.
	 */
	public double[] m_AScale = { 1.0, 1.0 }; // 係数
	public String[] m_szLabel = { "X", "Y", "T" }; // 目盛りの端に表示する文字
	public String[] m_szFact = { "", "" }; // 目盛りの端に表示する文字
	public String[] m_szFmt = { "%1.1f", "%1.1f" }; // 小数点フォーマット
	/**
	 * Divisor for zooming in and multiplier for zooming out; nextZoomFactor keeps it at 2.
	 */
	public double[] m_ZoomFactor = { 2, 2 }; // ズーム係数
	/**
	 * One span count per step between neighbouring hlsColor entries, so seven colours give six
	 * counts. setGradientSpan fills every count.
	 */
	private int[] hlsCount = new int[hlsColor.length - 1]; // hlsColorの配列数に合わせる
	private int gradSpan = DEFAULT_GRAD_SPAN;
	/**
	 * Colour and width of a line; the width is multiplied by the display density when drawing.
	 */
	public class PEN_ATTR {
		public PEN_ATTR() {
		};

		public PEN_ATTR(int color, int nWidth) {
			this.color = color;
			this.nWidth = nWidth;
		}

		public PEN_ATTR(PEN_ATTR src) {
			color = src.color;
			nWidth = src.nWidth;
		}

		public void copy(PEN_ATTR src) {
			color = src.color;
			nWidth = src.nWidth;
		}

		public int color;
		public int nWidth;
	}

	private static final int[] colors = { // カラー
	0xFF000000, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFE0E0E0, };
	private static final int[] hlsColor = { // カラー HLS(赤〜青)
	0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000, };
	/**
	 * The three fixed pens, indexed by PT_*. Index 0 also serves negative indices in getPenAttr
	 * and supplies the width read by getLineWidth.
	 */
	private PEN_ATTR[] m_PenAttr; // 線の属性
	/**
	 * Pens for data lines, chosen in drawLine by plot.n-1 modulo the list size.
	 */
	private ArrayList<PEN_ATTR> m_PenAttrArray = new ArrayList<PEN_ATTR>();
	private GradientLine gradientLine = new GradientLine();
	private Paint paint;
	private Paint paintText; // 文字部分用

	public static class EventData {
		public EventData(int id, float x, float y) {
			this.id = id;
			this.x = x;
			this.y = y;
		}

		public int id;
		public float x;
		public float y;
	}

	/**
	 * Static FIFO shared by every instance. The drawing thread polls one event per frame, so a
	 * burst of events is handled at one per 50 ms.
	 */
	private static final Queue<EventData> events = new LinkedList<EventData>();
	/**
	 * Touch thresholds are in dp because onTouchEvent and onFling divide pixel distances by
	 * density.
	 */
	private float TOUCH_MIN_DISTANCE = 20.0f; // 最小タッチ間隔
	private float TOUCH_ZOOM_MIN_DISTANCE = 60.0f; // 最小タッチ間隔
	/**
	 * Written only on the drawing thread, by processEvent and run.
	 */
	private int state = STAT_WAIT; // 状態

	private int width; // サーフェイス幅
	private int height; // サーフェイス高さ
	private float density; // デバイスピクセル
	private GestureDetector gesDetect;

	private SurfaceHolder surfaceHolder = null;
	private Thread thread = null;
	/**
	 * Position of the first finger at ACTION_DOWN; -1 after a pinch ends, so onSingleTapConfirmed
	 * and onFling ignore the gesture.
	 */
	private float touchX, touchY; // タッチ位置の保持
	/**
	 * Finger spacing in dp when the second finger went down; zero means no pinch is pending.
	 */
	private float touchDx, touchDy; // タッチ間隔
	// ハイライト用
	private int curDataList; // データリスト
	private int curData; // 現在のデータ

	// フレームレート関連(1秒間に20回)
	private static final long FPS = 20; // FPS
	/**
	 * 1000 / 20 = 50 ms per frame.
	 */
	private static final long FRAME_TIME = 1000 / FPS; // 表示時間(ms)
	private long t1 = 0; // 描画開始時点(ms)
	private long t2 = 0; // 描画時間(ms)

	public SimpleSurfaceView(final Context context) {
		super(context);
		init(context);
	}

	public SimpleSurfaceView(final Context context, final AttributeSet attribute) {
		super(context, attribute);
		init(context);
	}

	public SimpleSurfaceView(final Context context, final AttributeSet attribute, final int defaultStyle) {
		super(context, attribute, defaultStyle);
		init(context);
	}

	/**
	 * The cast requires the hosting context to be a MainActivity, otherwise a ClassCastException
	 * is thrown. Registering the callback is what leads surfaceCreated to start the drawing
	 * thread.
	 */
	private void init(final Context context) {
		mainAct = (MainActivity) context;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);

		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setStyle(Paint.Style.FILL);

		m_PenAttr = new PEN_ATTR[PT_MAX]; // 線と軸(グリッド)用
		m_PenAttr[PT_DATA] = new PEN_ATTR(0xFF000000, DEFAULT_WIDTH); // 太い
		m_PenAttr[PT_FRAME] = new PEN_ATTR(0xFF000000, 1); // 細い
		m_PenAttr[PT_GRID] = new PEN_ATTR(0xFFCCCCCC, 1); // 細い

		// 色違いクラフ
		for (int i = 0; i < colors.length; i++) {
			m_PenAttrArray.add(new PEN_ATTR(colors[i], DEFAULT_WIDTH));
		}
		setGradientSpan(gradSpan);
		gesDetect = new GestureDetector(context, this);
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		this.width = width;
		this.height = height;
		recalcLayout();
	}

	/**
	 * Does nothing until both dimensions are non-zero. It insets the margins and then trims the
	 * longer side so the graph is a centred square. Example: 1080x1920 at density 3 gives left
	 * 150, right 1050, top 30, bottom 1770, so w is 900 and h is 1740. Top then moves to 450 and
	 * bottom to 1350, and m_Scale becomes 900/20 = 45.
	 */
	private void recalcLayout() {
		if (width * height != 0) {
			// ここでデンシティが取れる
			density = getResources().getDisplayMetrics().density;

			m_rcRect.left = OFS_LEFT * density;
			m_rcRect.right = width - OFS_RIGHT * density;
			m_rcRect.top = OFS_TOP * density;
			m_rcRect.bottom = height - OFS_BOTTOM * density;

			float w = m_rcRect.width();
			float h = m_rcRect.height();
			if (w < h) { // 縦長画面(表示サイズが正方形になる)
				m_rcRect.top += (h - w) / 2;
				m_rcRect.bottom = m_rcRect.top + w;
			} else { // 横長画面(表示サイズが正方形になる)
				m_rcRect.left += (w - h) / 2;
				m_rcRect.right = m_rcRect.left + h;
			}
			m_Scale[0] = m_rcRect.width() / (m_Max[0] - m_Min[0]);
			m_Scale[1] = m_rcRect.height() / (m_Max[1] - m_Min[1]);

			paintText.setTextSize(TEXT_SIZE * density); // フォントサイズ
			invalidate();
		}
	}

	// マイナスの値でも切り捨て
	float rfloor(final float d, final float mod) {
		return (float) (Math.floor((d + 0.00001) / mod) * mod);
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		// A new thread is made each time a surface is created; the thread field doubles as the run
		// loop's keep-going flag.
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// The drawing thread ends before the surface goes, so it neither draws on a released
		// surface nor runs beside the thread of the next one.
		Thread t = thread;
		// Clearing the field first makes the run loop stop at its next check, so the join can
		// return.
		thread = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Returns null when the queue is empty.
	 */
	public static synchronized EventData getEvent() {
		return events.poll();
	}

	// メインからのメッセージはイベントでキューイング
	public static synchronized void queueEvent(final int data, final float x, final float y) {
		// The UI thread adds events and the drawing thread removes them. The queue is shared by
		// every view, so both methods lock on the class.
		events.offer(new EventData(data, x, y));
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		// The raw pointer handling below runs only for events the gesture detector did not
		// consume. Returning true keeps the rest of the touch stream coming to this view.
		if (!gesDetect.onTouchEvent(e)) {
			float touchX = e.getX();
			float touchY = e.getY();
			int action = e.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.touchX = touchX;
				this.touchY = touchY;
				break;
			case MotionEvent.ACTION_POINTER_DOWN: // ズーム処理用
				// The local touchX and touchY here are the first pointer's current position,
				// shadowing the fields, so this is the spacing between the two fingers in dp.
				touchDx = Math.abs(e.getX(1) - touchX) / density;
				touchDy = Math.abs(e.getY(1) - touchY) / density;
				break;
			case MotionEvent.ACTION_POINTER_UP: // 指を離すとズーム
				// A zoom is tried only if the fingers were apart on both axes when the second one
				// went down. applyZoom compares the new spacing with touchDx and touchDy.
				if (touchDx > 0 && touchDy > 0) { // ズーム判定
					applyZoom(Math.abs(e.getX(1) - touchX) / density, Math.abs(e.getY(1) - touchY) / density);
				}
				this.touchX = this.touchY = -1;
				this.touchDx = this.touchDy = 0;
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		// Start and end must both lie left of the graph (y-axis area) or both below it (x-axis
		// area). Otherwise the tap must be inside the graph. Any other tap returns false.
		boolean retValue = false;
		float x = e.getX();
		float y = e.getY();
		if (touchX >= 0 && touchY >= 0) {
			if (touchX < m_rcRect.left && x < m_rcRect.left) {
				mainAct.changeAppearance(R.id.y_axis);
				return true;
			} else if (touchY > m_rcRect.bottom && y > m_rcRect.bottom) {
				mainAct.changeAppearance(R.id.x_axis);
				return true;
			} else if (m_rcRect.contains(e.getX(), e.getY())) {
				mainAct.changeAppearance(R.id.line);
				return true;
			}
		}
		return retValue;
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		// Keeps each axis's span but centres it on zero; for example, 2..12 becomes -5..5.
		double a = (m_Max[0] - m_Min[0]) / 2;
		m_Min[0] = -a;
		m_Max[0] = a;
		a = (m_Max[1] - m_Min[1]) / 2;
		m_Min[1] = -a;
		m_Max[1] = a;
		setAxis();
		queueEvent(EVENT_DRAW, 0, 0);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		float x = e2.getX();
		float y = e2.getY();
		// touchX and touchY still hold the ACTION_DOWN position, so the full drag distance from
		// that position is passed on in dp.
		if (touchX >= 0 && touchY >= 0) {
			if (applyMove((x - touchX) / density, (y - touchY) / density)) {
				return true; // 移動できたか
			}
		}
		return false;
	}

	// 接触位置に応じて移動
	private boolean applyMove(final float dx, final float dy) {
		boolean retValue = false;
		double l = (m_Max[0] - m_Min[0]) / m_nDiv[0];
		if (dx > TOUCH_MIN_DISTANCE) {
			m_Min[0] -= l;
			m_Max[0] -= l;
			retValue = true;
		} else if (dx < -TOUCH_MIN_DISTANCE) {
			m_Min[0] += l;
			m_Max[0] += l;
			retValue = true;
		}
		l = (m_Max[1] - m_Min[1]) / m_nDiv[1];
		if (dy > TOUCH_MIN_DISTANCE) {
			m_Min[1] += l;
			m_Max[1] += l;
			retValue = true;
		} else if (dy < -TOUCH_MIN_DISTANCE) {
			m_Min[1] -= l;
			m_Max[1] -= l;
			retValue = true;
		}
		if (retValue) {
			setAxis();
			queueEvent(EVENT_DRAW, 0, 0);
		}
		return retValue;
	}

	// 次のズーム係数
	private double nextZoomFactor(final double a) {
		// The argument is ignored; the factor stays 2.
		return 2;
	}

	// タッチ間隔に応じてズーム
	private boolean applyZoom(final float dx, final float dy) {
		boolean retValue = false;
		float sc = dx - touchDx;
		double a = (m_Max[0] - m_Min[0]) / 2; // 伸縮
		double c = (m_Max[0] + m_Min[0]) / 2; // 中心
		// 値の内側へ伸縮
		if (sc > TOUCH_ZOOM_MIN_DISTANCE) { // 軸全体に合わせて
			a /= m_ZoomFactor[0];
			m_Min[0] = c - a; // 幅の半分だけ左へ
			m_Max[0] = c + a;
			m_ZoomFactor[0] = nextZoomFactor(m_ZoomFactor[0]);
			retValue = true;
		} else if (sc < -TOUCH_ZOOM_MIN_DISTANCE) { // 細かいものを見やすく
			m_ZoomFactor[0] = nextZoomFactor(m_ZoomFactor[0]);
			a *= m_ZoomFactor[0];
			m_Min[0] = c - a; // 幅の半分だけ左へ
			m_Max[0] = c + a;
			m_ZoomFactor[0] = nextZoomFactor(m_ZoomFactor[0]);
			retValue = true;
		}

		sc = dy - touchDy;
		a = (m_Max[1] - m_Min[1]) / 2; // 伸縮
		c = (m_Max[1] + m_Min[1]) / 2; // 中心
		if (sc > TOUCH_ZOOM_MIN_DISTANCE) {
			a /= m_ZoomFactor[1];
			m_Min[1] = c - a; // 幅の半分だけ左へ
			m_Max[1] = c + a;
			m_ZoomFactor[1] = nextZoomFactor(m_ZoomFactor[1]);
			retValue = true;
		} else if (sc < -TOUCH_ZOOM_MIN_DISTANCE) {
			m_ZoomFactor[1] = nextZoomFactor(m_ZoomFactor[1]);
			a *= m_ZoomFactor[1];
			m_Min[1] = c - a; // 幅の半分だけ左へ
			m_Max[1] = c + a;
			m_ZoomFactor[1] = nextZoomFactor(m_ZoomFactor[1]);
			retValue = true;
		}
		if (retValue) {
			setAxis();
			queueEvent(EVENT_DRAW, 0, 0);
		}
		return retValue;
	}

	@Override
	public void run() {
		// Each pass takes one event, acts on state, and then sleeps for the rest of the 50 ms
		// frame. A frame that took longer than that is followed at once by the next.
		while (thread != null && !thread.isInterrupted()) {
			t1 = System.currentTimeMillis();
			processEvent();
			switch (state) {
			case STAT_DRAW:
				synchronized (mainAct.getLockObject()) {
					// A full redraw happens once; the state then drops to waiting and the buttons
					// are enabled again.
					draw(true);
					state = STAT_WAIT;
					mainAct.enableButtons(true);
				}
				break;
			case STAT_ANIME: // アニメ
				synchronized (mainAct.getLockObject()) {
					MainActivity.PlotDataList list = mainAct.getPlotDataList();
					// With nothing plotted there is nothing to animate: the run ends as a redraw.
					if (list.isEmpty()) {
						state = STAT_DRAW;
						break;
					}
					draw(false);
					// The cursor moves one point per frame. Example: lists of 3 and 2 points draw
					// up to (0,0), (0,1), (0,2), (1,0), (1,1), which is five frames or 250 ms. The
					// state then returns to waiting and the cursor to the start. An empty list is
					// passed over in one frame.
					if (++curData >= list.get(curDataList).size()) {
						curData = 0;
						if (++curDataList >= list.size()) {
							state = STAT_WAIT;
							mainAct.enableButtons(true);
							curDataList = 0;
						}
					}
				}
				break;
			}
			t2 = System.currentTimeMillis() - t1;
			if (t2 < FRAME_TIME) {
				try {
					Thread.sleep(FRAME_TIME - t2);
				} catch (InterruptedException e) {
					// An interrupt during the sleep ends the loop.
					break;
				}
			}
		}
		thread = null;
	}

	/**
	 * イベントはキュー(先入れ先出し)を使用
	 */
	private void processEvent() {
		// Any event, even a repeated EVENT_ANIME, moves the cursor back to the first point, so the
		// animation restarts.
		EventData event = getEvent();
		if (event != null) {
			switch (event.id) {
			case EVENT_DRAW: // 再描画
				state = STAT_DRAW;
				break;
			case EVENT_ANIME: // アニメ開始
				state = STAT_ANIME;
				break;
			default:
				state = STAT_WAIT;
			}
			curData = 0; // ハイライトの最初に移動
			curDataList = 0;
		}
	}

	/**
	 * 座標変換
	 */
	private PointF CoordTrans(final double x, final double y) {
		PointF pos = new PointF();
		pos.x = (float) (m_rcRect.left + (x - m_Min[0]) * m_Scale[0]);
		pos.y = (float) (m_rcRect.bottom - (y - m_Min[1]) * m_Scale[1]);
		return pos;
	}

	/**
	 * 目盛り線のスケーリングを求める
	 */
	private int CalcPowerScale(final double dmin, final double dmax) {
		// Uses the larger magnitude of the two ends. It returns 0 inside 1..100 and otherwise 1
		// minus the truncated log10. Example: 0.5 gives 1, so labels are multiplied by 10. 0.05
		// gives 2, and 5000 gives -2, so 5000 is shown as 50.0.
		int n = 0;
		double d = Math.abs(dmax);
		if (d < Math.abs(dmin)) {
			d = Math.abs(dmin);
		}
		if (d >= 1 && d <= 100) { // 両方1-100の範囲内ならスケーリング不要
			n = 0;
		} else {
			n = 1 - (int) Math.log10(d);
		}
		return n;
	}

	/***************************************************************
	 * 描画
	 */
	private void draw(final boolean refresh) { // 再描画
		// The axes are drawn before the clip, so the labels outside the graph stay visible. The
		// clip keeps the data lines inside, and restore removes it.
		Canvas canvas = surfaceHolder.lockCanvas();
		if (null != canvas) // 取得できない場合があるので
		{
			canvas.drawColor(Color.WHITE); // クリア
			canvas.save();

			drawAxis(canvas);

			canvas.clipRect(m_rcRect); // クリッピング
			if (refresh) {
				drawAllLines(canvas);
			} else {
				drawSpecifiedLines(canvas);
			}
			canvas.restore();
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * 座標軸の表示
	 */
	private void drawAxis(final Canvas canvas) {
		// Text height comes from paint's font metrics scaled by density, while the text itself is
		// drawn and measured with paintText.
		Paint.FontMetrics fm = paint.getFontMetrics();
		float sx = 0, sy = 0; // 文字列の幅と高さ
		paint.setTextAlign(Paint.Align.LEFT);
		sy = (fm.descent - fm.ascent) * density;

		// X軸の表示
		paintText.setColor(m_PenAttr[PT_FRAME].color);

		paint.setColor(m_PenAttr[PT_GRID].color);
		paint.setStrokeWidth(m_PenAttr[PT_GRID].nWidth * density);

		if (m_nDiv[0] == 0) { // 0除算を防ぐ
			// The 4 is written back into m_nDiv, so later pans and zooms use it too.
			m_nDiv[0] = 4;
		}

		float dx = (float) ((m_Max[0] - m_Min[0]) / m_nDiv[0]);

		float x, y, dy;
		float ofsy = 0;
		x = (float) m_Min[0];
		for (int i = 0; i <= m_nDiv[0]; i++) {
			PointF pos = CoordTrans(x, 0);
			canvas.drawLine(pos.x, m_rcRect.top, pos.x, m_rcRect.bottom, paint); // x軸目盛り描画

			// 目盛り表示
			String szBuff = String.format(m_szFmt[0], x * m_AScale[0]);
			sx = paintText.measureText(szBuff);
			ofsy = sy / 2;
			canvas.drawText(szBuff, pos.x - sx / 2, m_rcRect.bottom + ofsy + sy, paintText);

			x += dx;
		}

		// 軸の名前
		String szBuff = m_szLabel[0] + m_szFact[0];
		sx = paintText.measureText(szBuff);
		canvas.drawText(szBuff, m_rcRect.left + (m_rcRect.width() - sx) / 2, m_rcRect.bottom + 2.5f * sy + ofsy,
				paintText);

		// Y軸の表示
		if (m_nDiv[1] == 0) { // 0除算を防ぐ
			m_nDiv[1] = 4;
		}
		dy = (float) ((m_Max[1] - m_Min[1]) / m_nDiv[1]);
		y = (float) m_Min[1];
		float legend_x = 0;
		for (int i = 0; i <= m_nDiv[1]; i++) {
			PointF pos = CoordTrans(0, y);
			canvas.drawLine(m_rcRect.left, pos.y, m_rcRect.right, pos.y, paint); // y軸目盛り描画

			// 目盛り表示
			szBuff = String.format(m_szFmt[1], y * m_AScale[1]);
			sx = paintText.measureText(szBuff);
			ofsy = sy / 2;
			// Y labels end just left of the graph; their widest width is kept in legend_x.
			canvas.drawText(szBuff, m_rcRect.left - sx - 2 * ofsy, pos.y + sy / 2, paintText);

			y += dy;
			if (legend_x < sx) {
				legend_x = sx;
			}
		}
		// The rotated y-axis name is placed half a text height plus the widest tick label to the
		// left of the graph.
		ofsy += legend_x;

		// 軸の名前
		szBuff = m_szLabel[1] + m_szFact[1];
		sx = paintText.measureText(szBuff);
		canvas.save();
		x = m_rcRect.left - sy - ofsy;
		y = m_rcRect.bottom - (m_rcRect.height() - sx) / 2;
		// Rotating -90 degrees about the text anchor makes the name read from bottom to top; the
		// matching restore undoes the rotation.
		canvas.rotate(-90, x, y);
		canvas.drawText(szBuff, x, y, paintText);
		canvas.restore();

		// 軸の描画
		paint.setColor(m_PenAttr[PT_FRAME].color);
		paint.setStrokeWidth(m_PenAttr[PT_FRAME].nWidth * density);
		// The frame is drawn last, so it lies over the ends of the grid lines.
		canvas.drawRect(m_rcRect.left, m_rcRect.top, m_rcRect.right, m_rcRect.bottom, paint); // グラフ枠表示
	}

	/***************************************************************
	 * 全データを再描画
	 */
	private void drawAllLines(final Canvas canvas) { // 再描画
		MainActivity.PlotDataList list = mainAct.getPlotDataList();
		// Every data list is drawn in full, in list order.
		for (int i = 0; i < list.size(); i++) {
			drawLine(canvas, list.get(i), list.get(i).size());
		}
	}

	/***************************************************************
	 * データの線図を描画
	 */
	private void drawLine(final Canvas canvas, MainActivity.PlotData data, final int count) { // 再描画
		// plot.n chooses how each point joins the previous one. Zero starts a new stroke. A
		// positive n draws a straight segment with pen n-1, so n=3 uses pen 2. A negative n goes
		// through gradientLine; the first such point after a start sets start colour -n-1, so n=-2
		// gives 1. The stroke cap and join are restored at the end for later drawing.
		PointF pos2;
		PointF pos = null;
		boolean startFlag = true; // 開始点フラグ
		// 線端の形状を設定
		Paint.Cap cap = paint.getStrokeCap(); // 槨端
		Paint.Join join = paint.getStrokeJoin(); // 接合部
		paint.setStrokeCap(Paint.Cap.ROUND); // 槨端を丸めにする
		paint.setStrokeJoin(Paint.Join.ROUND); // 接合部を丸めにする

		// データを表示
		for (int i = 0; i < count; i++) {
			PlotPoint plot = data.get(i);
			// 座標変換
			pos2 = CoordTrans(plot.x, plot.y);
			// pos is null for the first point, which therefore starts a stroke whatever its n.
			if (plot.n == 0 || pos == null) { // 開始点
				startFlag = true;
				gradientLine.drawCounting(canvas, pos2.x, pos2.y, false, paint);
			} else {
				// For negative n the index is negative, so the width comes from the default pen.
				PEN_ATTR attr = getPenAttr(plot.n - 1);
				paint.setColor(attr.color);
				paint.setStrokeWidth(attr.nWidth * density);
				if (plot.n > 0) {
					canvas.drawLine(pos.x, pos.y, pos2.x, pos2.y, paint); // 線描画
				} else {
					if (startFlag) {
						gradientLine.setStartColorID(-plot.n - 1);
						startFlag = false;
					}
					gradientLine.drawCounting(canvas, pos2.x, pos2.y, true, paint);
				}
			}
			pos = pos2;
		}
		paint.setStrokeCap(cap);
		paint.setStrokeJoin(join);
	}

	/***************************************************************
	 * 指定のデータまで再描画
	 */
	private void drawSpecifiedLines(final Canvas canvas) { // 再描画
		MainActivity.PlotDataList list = mainAct.getPlotDataList();
		// Lists before the cursor are drawn in full. The cursor's list is drawn through curData
		// inclusive, so curData 4 in a 10-point list draws 5 points.
		for (int i = 0; i < curDataList; i++) {
			drawLine(canvas, list.get(i), list.get(i).size());
		}
		drawLine(canvas, list.get(curDataList), Math.min(list.get(curDataList).size(), curData + 1));
	}

	/***************************************************************
	 * データのバックアップ情報取り出し用
	 */
	public void saveInstanceState(final Bundle outState) {
		outState.putDoubleArray("m_Min", m_Min); // 最小値(GL座標)
		outState.putDoubleArray("m_Max", m_Max); // 最大値(GL座標)
		outState.putIntArray("m_nDiv", m_nDiv); // 目盛り分割数
		outState.putDoubleArray("m_Scale", m_Scale); // スケーリング(率)
		outState.putDoubleArray("m_AScale", m_AScale); // 各軸の係数
		outState.putStringArray("m_szLabel", m_szLabel); // 目盛りの端に表示する文字
		outState.putStringArray("m_szFact", m_szFact); // 目盛りの端にの指数用文字
		outState.putStringArray("m_szFmt", m_szFmt); // 座標軸の目盛りの少数点桁数
		outState.putDoubleArray("m_ZoomFactor", m_ZoomFactor); // 指定したズーム係数
		// 色違い基本線
		outState.putInt("penAttrArraySize", m_PenAttrArray.size());
		for (int i = 0; i < m_PenAttrArray.size(); i++) {
			PEN_ATTR attr = m_PenAttrArray.get(i);
			outState.putInt("penAttrArray_color" + i, attr.color);
			outState.putInt("penAttrArray_nWidth" + i, attr.nWidth);
		}

		for (int i = 0; i < m_PenAttr.length; i++) {
			outState.putInt("penAttr_color" + i, m_PenAttr[i].color);
			outState.putInt("penAttr_nWidth" + i, m_PenAttr[i].nWidth);
		}
		outState.putInt("gradSpan", gradSpan);
	}

	/***************************************************************
	 * データのバックアップ/復旧
	 */
	public void restoreInstanceState(final Bundle savedInstanceState) {
		m_Min = savedInstanceState.getDoubleArray("m_Min"); // 最小値(GL座標)
		m_Max = savedInstanceState.getDoubleArray("m_Max"); // 最大値(GL座標)
		m_nDiv = savedInstanceState.getIntArray("m_nDiv"); // 目盛り分割数
		m_Scale = savedInstanceState.getDoubleArray("m_Scale"); // スケーリング(率)
		m_AScale = savedInstanceState.getDoubleArray("m_AScale"); // 各軸の係数
		m_szLabel = savedInstanceState.getStringArray("m_szLabel"); // 目盛りの端に表示する文字
		m_szFact = savedInstanceState.getStringArray("m_szFact"); // 目盛りの指数用端末文字
		m_szFmt = savedInstanceState.getStringArray("m_szFmt"); // 座標軸の目盛りの少数点桁数
		m_ZoomFactor = savedInstanceState.getDoubleArray("m_ZoomFactor"); // 指定したズーム係数
		// 色違い基本線
		int n = savedInstanceState.getInt("penAttrArraySize");
		m_PenAttrArray.clear();
		for (int i = 0; i < n; i++) {
			int color = savedInstanceState.getInt("penAttrArray_color" + i);
			int nWidth = savedInstanceState.getInt("penAttrArray_nWidth" + i);
			m_PenAttrArray.add(new PEN_ATTR(color, nWidth));
		}
		for (int i = 0; i < m_PenAttr.length; i++) {
			m_PenAttr[i].color = savedInstanceState.getInt("penAttr_color" + i);
			m_PenAttr[i].nWidth = savedInstanceState.getInt("penAttr_nWidth" + i);
		}
		setGradientSpan(savedInstanceState.getInt("gradSpan"));
	}

	/**
	 * 軸データの設定（スケール変更時）
	 */
	public void setAxis() {
		int n = CalcPowerScale(m_Min[0], m_Max[0]);
		if (n != 0) {
			m_szFact[0] = String.format(" x10^%d", n);
		} else {
			m_szFact[0] = "";
		}
		m_AScale[0] = Math.pow(10, n);

		n = CalcPowerScale(m_Min[1], m_Max[1]);
		if (n != 0) {
			m_szFact[1] = String.format(" x10^%d", n);
		} else {
			m_szFact[1] = "";
		}
		m_AScale[1] = Math.pow(10, n);

		m_Scale[0] = m_rcRect.width() / (m_Max[0] - m_Min[0]);
		m_Scale[1] = m_rcRect.height() / (m_Max[1] - m_Min[1]);
	}

	/***************************************************************
	 * 色ペン属性の設定 マイナス指定で汎用(線と軸)用に割り当て
	 */
	public PEN_ATTR getPenAttr(final int nIndex) {
		// Negative indices give the default pen. Others wrap around: with 8 pens, index 9 gives
		// pen 1. The stored object itself is returned, so changing it changes the drawing.
		return nIndex < 0 ? m_PenAttr[0] : m_PenAttrArray.get(nIndex % m_PenAttrArray.size());
	}

	/**
	 * Negative indices are ignored. Growing the list pads it with the default pen object itself;
	 * for example, size 8 and index 10 adds slots 8 to 10, then replaces slot 10 with a copy of
	 * pAttr.
	 */
	public void setPenAttr(final int nIndex, final PEN_ATTR pAttr) {
		if (nIndex < 0) {
			return;
		}
		while (nIndex >= m_PenAttrArray.size()) {
			m_PenAttrArray.add(m_PenAttr[0]);
		}
		m_PenAttrArray.set(nIndex, new PEN_ATTR(pAttr));
	}

	/***************************************************************
	 * 指定ラインの色属性を得る
	 */
	public int getColor(final int nIndex) {
		PEN_ATTR attr = getPenAttr(nIndex);
		return attr.color;
	}

	/***************************************************************
	 * 指定ラインの色属性を設定
	 */
	public void setColor(final int nIndex, final int color) {
		// The new pen takes the default pen's current width.
		setPenAttr(nIndex, new PEN_ATTR(color, getLineWidth()));
	}

	/***************************************************************
	 * 識別できる色ペン属性である デフォルトのリセット
	 */
	public void setDefaultColor() {
		// Rebuilds the eight base pens at the current width and drops any pens added past them.
		int nWidth = getLineWidth();
		m_PenAttrArray.clear();
		for (int i = 0; i < colors.length; i++) {
			m_PenAttrArray.add(new PEN_ATTR(colors[i], nWidth));
		}
	}

	/***************************************************************
	 * 線事属性の設定
	 */
	public int getLineWidth() {
		return m_PenAttr[0].nWidth;
	}

	public void setLineWidth(int nWidth) {
		// Non-positive widths fall back to DEFAULT_WIDTH. The width is written into the default
		// pen and into every list pen in place.
		if (nWidth <= 0) {
			nWidth = DEFAULT_WIDTH;
		}
		m_PenAttr[0].nWidth = nWidth;
		for (int i = 0; i < m_PenAttrArray.size(); i++) {
			PEN_ATTR attr = m_PenAttrArray.get(i);
			attr.nWidth = nWidth;
			m_PenAttrArray.set(i, attr);
		}
	}

	public int getGradientSpan() {
		return gradSpan;
	}

	public void setGradientSpan(final int span) {
		// Non-positive spans fall back to DEFAULT_GRAD_SPAN. Every colour step gets the same count
		// before the counts are passed to gradientLine.
		if (span > 0) {
			gradSpan = span;
		} else {
			gradSpan = DEFAULT_GRAD_SPAN;
		}
		for (int i = 0; i < hlsCount.length; i++) {
			hlsCount[i] = gradSpan;
		}
		gradientLine.setGradientCount(hlsColor, hlsCount);
	}
}
