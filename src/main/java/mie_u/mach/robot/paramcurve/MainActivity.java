/*
 * An Android screen for writing, running and plotting scripts: the user edits program text, it is
 * compiled by an Expression evaluator and stepped to completion on a background thread, and its
 * output is shown as text, 2D plots or 3D shapes. setExtUserFuncs registers the script-callable
 * functions; they append PlotPoints to the run's plotData, change axis, line and colour settings
 * on surfaceView, or build Func3D shapes for glView's renderer. onRun stops any earlier run,
 * compiles, gives the run a fresh plotData and starts the thread. When the run finishes, a Handler
 * on the main thread calls postprocRun, which appends plotData to plotDataList under lock and
 * queues a redraw. Programs are read from bundled assets or private storage, and saved to or
 * deleted from private storage.
 */
package mie_u.mach.robot.paramcurve;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import mie_u.mach.robot.expression.Expression;
import mie_u.mach.robot.expression.RKF4ad;
import mie_u.mach.robot.ogl.GLTouchView;
import mie_u.mach.robot.shape.Func3D;
import mie_u.mach.robot.shape.GLShape;

/**
 * Also the click listener for the run button; menu items and dialogs lead into the same onRun,
 * onLoad, onSave and onClear paths.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener {

	static {
		// Static initialisation loads the native libraries when the class is first used, before
		// any instance can call the native dodam or cont1m; if a library is missing, class loading
		// throws UnsatisfiedLinkError.
		System.loadLibrary("ssl2c");
		System.loadLibrary("ssljni");
		System.loadLibrary("xysubjni");
		System.loadLibrary("paramcurve");
	}

	// 定数
	private final static String TAG = "ParamCurve";
	/**
	 * Tolerance used when a script passes a non-positive tolerance to SOLDER or SOLDEA; it is also
	 * the starting epsa and epsr of SoldeDataA.
	 */
	final double EPS = 0.0000001;
	/**
	 * Codes sent by the evaluator thread to the handler; any code other than MES_DONE is treated
	 * as an abort and replaces the output with "Aborted".
	 */
	private final static int MES_ABORT = 0;
	private final static int MES_DONE = 1;

	// 変数定義
	private Menu menu; // オプションメニュー
	private SimpleSurfaceView surfaceView; // サーフェイスビュー
	private GLTouchView glView; // OpenGLビュー
	private Button btnRun; // ボタン
	private EditText editText; // エディットテキスト
	private TextView textResults; // 結果テキスト
	private ScrollView scrollResult; // スクロールビュー
	private Expression exp = new Expression(); // 電卓
	private String strResults = new String(); // 結果文字列
	private String fileName; // ファイル名
	private boolean isAnime; // アニメーション有効/無効

	/**
	 * The points produced by one run. It goes into the Bundle with putParcelableArrayList, which
	 * needs PlotPoint to be Parcelable.
	 */
	public class PlotData extends ArrayList<PlotPoint> {
		private static final long serialVersionUID = 1L;
	}

	public class PlotDataList extends ArrayList<PlotData> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * One PlotData per finished run that produced points, kept in run order; the drawing side
	 * reads it, and every structural change made here happens inside synchronized(lock).
	 */
	private PlotDataList plotDataList = new PlotDataList(); // 描画データ (リスト)
	/**
	 * The run in progress writes here: PLOT, PARAMPLOT and plot() append without the lock from the
	 * evaluator thread. It joins plotDataList only in postprocRun, and onRun replaces it before
	 * each run.
	 */
	private PlotData plotData; // 描画データ (単数)

	/**
	 * Handed to the drawing side through getLockObject, so both sides serialise changes to and
	 * reads of plotDataList on this one monitor.
	 */
	private final Object lock = new Object(); // ロック用オブジェクト

	/**
	 * Non-null only while an evaluator thread exists; the worker sets it back to null when it
	 * ends, and stopEvalThread does the same after joining.
	 */
	private Thread thread = null; // 計算スレッド
	private Handler handler = null; // ハンドラ
	/**
	 * Volatile so a false written on the UI thread is seen by the worker's step loop without
	 * further synchronisation.
	 */
	private volatile boolean isRunning = false;

	/**
	 * Arguments and results for RKF4ad.rkf4ad, one instance reused by every SOLDER call. The
	 * one-element arrays act as in/out parameters. Because the instance persists, h keeps the step
	 * size left by the previous call unless S is 0; N caps the system at three equations.
	 */
	public class SoldeDataR { // RKF45(変数n <= 3)
		static final int N = 3;
		int nID; // 変数ID
		int[] ill = new int[1]; // 処理結果
		int n; // 方程式の本数
		double[] x = { 0.0 }; // xの解
		double[] h = { 0.0 }; // xの刻み幅
		double[] y = new double[N]; // yの解
		double xend; // xの終値
		double eps; // 許容相対誤差
		int nstep; // 最大呼び出し回数(0の場合無制限)
		int[] nfun = new int[1]; // 関数値計算実行数
		/**
		 * Six slots per equation; after the call only its first n entries are copied back to the
		 * script as U, V, W.
		 */
		double[] dy = new double[N * 6]; // dy/dxを入れる配列
		double[] err = new double[N]; // 誤差を入れる配列

		SoldeDataR() {
		}
	}

	/**
	 * Shared by every SOLDER call, so state left by one call carries into the next.
	 */
	private SoldeDataR soldeDataR = new SoldeDataR();

	/**
	 * In/out arrays for the native dodam; the one-element arrays return values through their
	 * single slot. vw and ivw are work arrays kept in the instance, so their contents carry over
	 * from one SOLDEA call to the next.
	 */
	public class SoldeDataA { // 変数n <= 3
		static final int N = 3;
		int nID; // 変数ID
		double dx;
		double[] x = { 0.0 }; // xの解
		double[] y = new double[N]; // yの解
		double[] xend = { 0.0 }; // xの終値
		int[] isw = new int[1];
		double[] epsa = { EPS }; // 許容絶対誤差
		double[] epsr = { EPS }; // 許容相対誤差
		int[] n = { N }; // 変数の本数
		double[] a = new double[N]; // (dummy all0)
		double[] vw = new double[173];
		int[] ivw = new int[11];
		int[] icon = new int[1];

		/**
		 * Fields are filled per call by the SOLDEA handler; epsa and epsr start at EPS.
		 */
		SoldeDataA() {
		}
	}

	private SoldeDataA soldeDataA = new SoldeDataA();

	/*
	 * 初期化処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ステータスバーを隠す
		super.onCreate(savedInstanceState);
		// Requests fullscreen before the layout is inflated.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// レイアウトのセット
		setContentView(R.layout.activity_main);
		// サーフェイスビュー
		surfaceView = (SimpleSurfaceView) findViewById(R.id.simpleSurfaceView);
		// OpenGLビュー
		glView = (GLTouchView) findViewById(R.id.glView);
		// Puts the GL surface above the window so it covers the layout while changeView keeps it
		// visible.
		glView.setZOrderOnTop(true);
		// エディットテキスト
		editText = (EditText) findViewById(R.id.editText);
		// 結果テキスト
		textResults = (TextView) findViewById(R.id.textResults);
		// スクロールビュー
		scrollResult = (ScrollView) findViewById(R.id.scrollView);
		// 最適化
		exp.SetOptConstFlag(true); // 定数最適化フラグセット
		// 以前の設定の復帰
		resumeSetting();
		// サンプル読み込み
		if (savedInstanceState == null) {
			// Only on a fresh start; on recreation onRestoreInstanceState restores the results
			// text, file name and plot data, and the sample is not reloaded. onClear then resets
			// the evaluator, results and views.
			loadFile(DEFAULT_FILE, getResources().getString(R.string.dir_example)); // サンプル読み込み
			onClear();
		}
		// ボタン
		btnRun = (Button) findViewById(R.id.btnRun);
		// setExtUserFuncs runs after this; scripts only run through onRun, so the functions are
		// registered before any program can call them.
		btnRun.setOnClickListener(this);
		// 拡張ユーザ関数の設定
		setExtUserFuncs();
	}

	/*
	 * GUI====================================================
	 */

	/*
	 * オプションメニュー初期化
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept for setCheckBox and enableButtons; both work only once it is set.
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		setCheckBox();
		return true;
	}

	/*
	 * オプションメニューのチェックボックスセット
	 */
	private void setCheckBox() {
		// アニメ
		MenuItem item = menu.findItem(R.id.anime);
		// findItem gives null when the inflated menu has no such id, so the check is skipped.
		if (item != null) {
			item.setChecked(isAnime);
		}
	}

	/*
	 * オプションメニュー処理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each sample menu passes a title string id and an asset directory id to onLoad;
		// action_load passes 0 for the directory, and onLoad then lists private storage.
		switch (item.getItemId()) {
		case R.id.action_newexp:
			onNew();
			break;
		case R.id.action_clear:
			onClear();
			break;
		case R.id.action_run:
			onRun();
			break;
		// サンプル
		case R.id.action_example:
			onLoad(R.string.example, R.string.dir_example);
			break;
		case R.id.action_param:
			onLoad(R.string.param, R.string.dir_param);
			break;
		case R.id.action_implicit:
			onLoad(R.string.implicit, R.string.dir_implicit);
			break;
		case R.id.action_graphics3d:
			onLoad(R.string.graphics3d, R.string.dir_graph3d);
			break;
		case R.id.action_diffeq:
			onLoad(R.string.diffeq, R.string.dir_diffeq);
			break;
		case R.id.action_diffeq2:
			onLoad(R.string.diffeq2, R.string.dir_diffeq2);
			break;
		case R.id.action_wolfram:
			onLoad(R.string.wolfram, R.string.dir_wolfram);
			break;
		// ファイルメニュー
		case R.id.action_load:
			onLoad(R.string.load, 0);
			break;
		case R.id.action_save:
			onSave();
			break;
		case R.id.action_delete:
			onDelete();
			break;
		// 2D/3D
		case R.id.action_graph_2D:
			changeView(false);
			break;
		case R.id.action_graph_3D:
			changeView(true);
			break;
		// 設定メニュー
		case R.id.x_axis:
			onAxis(0, R.string.x_axis);
			break;
		case R.id.y_axis:
			onAxis(1, R.string.y_axis);
			break;
		case R.id.line:
			onLine();
			break;
		case R.id.anime:
			// Checkable items are not toggled by the framework, so the check mark is flipped here;
			// isAnime later picks EVENT_ANIME over EVENT_DRAW in postprocRun.
			surfaceView.queueEvent(SimpleSurfaceView.EVENT_WAIT, 0, 0); // クリア
			item.setChecked(item.isChecked() ? false : true);
			isAnime = item.isChecked();
			break;
		case R.id.action_about:
			onAbout();
			break;
		default:
			break;
		}
		// Returns the superclass result for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	/*
	 * ボタン処理
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRun: // 実行
			onRun();
			break;
		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	/*
	 * Activity処理 (設定情報)
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Settings are saved before the GL view is paused.
		saveSetting();
		glView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are read back, a redraw of the 2D view is queued, and the GL view is resumed so
		// it matches the activity's lifecycle.
		resumeSetting();
		if (surfaceView != null) {
			surfaceView.queueEvent(SimpleSurfaceView.EVENT_DRAW, 0, 0); // 初期化
		}
		glView.onResume();
	}

	// 設定情報保存
	private void saveSetting() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		Editor e = settings.edit();

		e.commit();
	}

	// 設定情報復帰
	private void resumeSetting() {
	}

	/*
	 * Activity処理 (インスタンス保存)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 状態復帰用情報をアウトステートに保存
		outState.putString("textResults", textResults.getText().toString());
		// Scroll offsets are saved so the results pane reopens at the same position.
		outState.putInt("scrollResult_X", scrollResult.getScrollX());
		outState.putInt("scrollResult_Y", scrollResult.getScrollY());
		outState.putString("fileName", fileName); // ファイル名
		// 描画用データリスト
		outState.putInt("plotDataListSize", plotDataList.size());
		for (int i = 0; i < plotDataList.size(); i++) {
			outState.putParcelableArrayList("plotDataList" + i,
					plotDataList.get(i));
		}
		// サーフェイスビュー
		surfaceView.saveInstanceState(outState);
		// OpenGLビュー
		glView.saveInstanceState(outState);
	}

	/*
	 * Activity処理 (インスタンス復帰)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// 状態復帰
		textResults.setText(savedInstanceState.getString("textResults")); // 結果テキスト
		int x = savedInstanceState.getInt("scrollResult_X");
		int y = savedInstanceState.getInt("scrollResult_Y");
		scrollResult.scrollTo(x, y);
		// Also puts the restored name back into the title bar.
		setFileName(savedInstanceState.getString("fileName"));
		// 描画用データリスト
		int n = savedInstanceState.getInt("plotDataListSize");
		// Replaces whatever onCreate left in the list with the saved runs, each as a new PlotData.
		plotDataList.clear();
		for (int i = 0; i < n; i++) {
			PlotData plotData = new PlotData();
			plotData.addAll(savedInstanceState.<PlotPoint>getParcelableArrayList("plotDataList" + i));
			plotDataList.add(plotData);
		}
		// サーフェイスビュー
		surfaceView.restoreInstanceState(savedInstanceState);
		// Queues a draw so the restored axis state and plot data are shown.
		surfaceView.queueEvent(SimpleSurfaceView.EVENT_DRAW, 0, 0); // 初期化
		// OpenGLビュー
		glView.restoreInstanceState(savedInstanceState);
	}

	/*
	 * その他関数
	 */

	// 文字列の上書き
	private void setFileName(String name) {
		// The title becomes "<app name> - <name>"; onNew passes "", which leaves a title ending in
		// " - ".
		fileName = name;
		setTitle(getResources().getString(R.string.app_name) + " - "
				+ fileName);
	}

	// グラフ描画データリスト取得
	public PlotDataList getPlotDataList() {
		// Returns the live list, not a copy; callers must hold getLockObject() while reading it,
		// since this activity changes it under that lock.
		return plotDataList;
	}

	// ロックオブジェクトを渡す
	public Object getLockObject() {
		return lock;
	}

	/*
	 * 結果テキストへのセット
	 */
	public void setTextResults(final String str) {
		// Posts to the UI thread so extension functions running on the evaluator thread can update
		// the view; str is the value at call time, so later appends show only after the next call.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textResults.setText(str);
			}
		});
	}

	/*
	 * ボタンの表示/非表示
	 */
	public void enableButtons(final boolean isEnabled) {
		// Runs on the UI thread; both targets are null-checked because it can be called before the
		// button is found or the menu is created.
		runOnUiThread(new Runnable() { // UIスレッドで実行
			@Override
			public void run() {
				if (btnRun != null) {
					btnRun.setEnabled(isEnabled); // ボタンの表示/非表示
				}
				if (menu != null) {
					MenuItem item = menu.findItem(R.id.action_run);
					if (item != null) {
						item.setEnabled(isEnabled); // メニューの表示/非表示
					}
				}
			}
		});
	}

	/*
	 * メニューからの変更要求に応答する
	 */
	public void changeAppearance(final int varid) {
		// Lets other code open the same axis and line dialogs as the menu; any other id is
		// ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (varid) {
				case R.id.x_axis:
					onAxis(0, R.string.x_axis);
					break;
				case R.id.y_axis:
					onAxis(1, R.string.y_axis);
					break;
				case R.id.line:
					onLine();
					break;
				default:
					break;
				}
			}
		});
	}

	/*
	 * 2D/3D表示切替
	 */
	private void changeView(final boolean isGLView) {
		// Posted to the UI thread because CLS and GR3D call it from the evaluator thread;
		// INVISIBLE hides the GL view but keeps its place in the layout.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isGLView) {
					glView.setVisibility(View.VISIBLE);
				} else {
					glView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/*
	 * 拡張用ユーザ関数のセット
	 */
	private void setExtUserFuncs() {
		// print関数の設定
		exp.SetPrintFunc(new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// Numbers are passed over; only String arguments are appended, in order.
				// print("a", 1, "b") appends "ab" and returns 2.
				int nCount = 0;
				for (int i = 0; i < param.length; i++) {
					if (param[i] instanceof String) {
						strResults += param[i]; // 結果文字列に追加
						nCount++; // 書き込み数
					}
				}
				setTextResults(strResults);
				return nCount;
			}
		});
		// plot関数の設定
		exp.SetExtUserFunc("PLOT", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// PLOT(x, y) uses pen 1; PLOT(x, y, p) truncates p toward zero, so 2.9 gives pen
				// 2. With fewer than two arguments no point is added, but the argument count is
				// still returned.
				int ipen = 1;
				if (param.length > 2) {
					ipen = (int) ((double) (Double) param[2]);
				}
				if (param.length > 1) {
					float x = (float) (double) (Double) param[0];
					float y = (float) (double) (Double) param[1];
					plotData.add(new PlotPoint(x, y, ipen));
				}
				return param.length;
			}
		});
		// cls関数の設定
		exp.SetExtUserFunc("CLS", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// The finished runs are cleared under the lock; plotData is not yet in the list,
				// so it is cleared outside it.
				synchronized (lock) { // 描画側との排他
					clearPlotData();
				}
				plotData.clear();
				// Line width, gradient span and colours go back to their defaults, all 3D shapes
				// are removed and the 2D view is shown again.
				surfaceView.setDefaultColor();
				surfaceView.setLineWidth(0);
				surfaceView.setGradientSpan(0);
				glView.renderer.clearShape();
				changeView(false);
				return param.length;
			}
		});
		// gr3d関数
		exp.SetExtUserFunc("GR3D", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				boolean bDraw = false;
				if (param.length > 0) {
					// Any non-zero first argument shows the GL view; no argument, or 0, hides it.
					// Returns 1 or 0 to match.
					bDraw = (double) (Double) param[0] != 0.0 ? true : false;
				}
				changeView(bDraw);
				return bDraw ? 1 : 0;
			}
		});
		// setxaxis関数
		exp.SetExtUserFunc("SETXAXIS", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// n moves forward only when an argument matches its slot's type, so a missing
				// number lets later strings still reach the string slots. SETXAXIS(0, 10, "x")
				// sets min 0 and max 10, skips the division count because "x" is not a Double, and
				// then takes "x" as the label.
				int n = 0;
				if (param.length > n && param[n] instanceof Double) {
					surfaceView.m_Min[0] = (Double) param[n++];
				}
				if (param.length > n && param[n] instanceof Double) {
					surfaceView.m_Max[0] = (Double) param[n++];
				}
				if (param.length > n && param[n] instanceof Double) {
					surfaceView.m_nDiv[0] = (int) (double) (Double) param[n++];
				}
				if (param.length > n && param[n] instanceof String) {
					surfaceView.m_szLabel[0] = new String((String) param[n++]);
				}
				if (param.length > n && param[n] instanceof String) {
					surfaceView.m_szFmt[0] = new String((String) param[n++]);
				}
				// setAxis is applied even when no argument matched, e.g. for SETXAXIS().
				surfaceView.setAxis();
				return param.length;
			}
		});
		// setyaxis関数
		exp.SetExtUserFunc("SETYAXIS", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// Same matching as SETXAXIS, applied to the y axis at index 1.
				int n = 0;
				if (param.length > n && param[n] instanceof Double) {
					surfaceView.m_Min[1] = (Double) param[n++];
				}
				if (param.length > n && param[n] instanceof Double) {
					surfaceView.m_Max[1] = (Double) param[n++];
				}
				if (param.length > n && param[n] instanceof Double) {
					surfaceView.m_nDiv[1] = (int) (double) (Double) param[n++];
				}
				if (param.length > n && param[n] instanceof String) {
					surfaceView.m_szLabel[1] = new String((String) param[n++]);
				}
				if (param.length > n && param[n] instanceof String) {
					surfaceView.m_szFmt[1] = new String((String) param[n++]);
				}
				surfaceView.setAxis();
				return param.length;
			}
		});
		// setline関数
		exp.SetExtUserFunc("SETLINE", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// 線の幅
				if (param.length > 0) {
					// Both values are truncated toward zero; a missing argument leaves that
					// setting as it was.
					int wd = (int) (double) (Double) param[0];
					surfaceView.setLineWidth(wd);
				}
				// グラデーションサイクル
				if (param.length > 1) {
					int nGradSpan = (int) (double) (Double) param[1];
					surfaceView.setGradientSpan(nGradSpan);
				}
				return param.length;
			}
		});
		// setcolor関数
		exp.SetExtUserFunc("SETCOLOR", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// SETCOLOR(2, 5) calls setColor(1, 5): the first pen is shifted down by one and
				// the second is passed as is. A call with exactly one argument changes nothing; a
				// call with none restores the default colours.
				if (param.length > 1) {
					int nStartPen = (int) (double) (Double) param[0];
					int nEndPen = (int) (double) (Double) param[1];
					surfaceView.setColor(nStartPen - 1, nEndPen); // 色伝播
				} else if (param.length == 0) {
					surfaceView.setDefaultColor();
				}
				return param.length;
			}
		});
		// hsv関数
		exp.SetExtUserFunc("HSV", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// Defaults are hue 0, saturation 1, value 1, alpha 1. Hue wraps into [0, 360): -30
				// gives 330 and 400 gives 40. The other three are clamped to [0, 1].
				float[] hsv = { 0, 1, 1, 1 };
				for (int i = 0; i < 4; i++) {
					if (param.length > i) {
						hsv[i] = (float) (double) (Double) param[i];
						if (i == 0) {
							hsv[0] = hsv[0] % 360;
							if (hsv[0] < 0) {
								hsv[0] += 360;
							}
						} else {
							if (hsv[i] < 0) {
								hsv[i] = 0;
							} else if (hsv[i] > 1) {
								hsv[i] = 1;
							}
						}
					}
				}
				// Alpha is scaled to 0..255 and rounded, e.g. 0.5 gives 128. HSVToColor reads only
				// hsv[0..2]. The packed colour comes back as a double and is negative whenever
				// alpha is 128 or more, because the sign bit is set.
				int a = (int) (hsv[3] * 255 + 0.5);
				return Color.HSVToColor(a, hsv);
			}
		});
		// rgb関数
		exp.SetExtUserFunc("RGB", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// Arguments are in red, green, blue, alpha order, each defaulting to 255. Each is
				// truncated and then masked to its low 8 bits, so 256 becomes 0 and -1 becomes
				// 255.
				int[] rgb = { 255, 255, 255, 255 };
				for (int i = 0; i < 4; i++) {
					if (param.length > i) {
						rgb[i] = (int) (double) (Double) param[i];
						rgb[i] = rgb[i] & 0xff;
					}
				}
				return Color.argb(rgb[3], rgb[0], rgb[1], rgb[2]);
			}
		});

		exp.SetExtUserFunc("SOLDER", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// SOLDER(f, n, xend, eps[, nstep]) takes the function as a character code that
				// getVarID turns into 0..25. Starting values come from T (x), X, Y, Z (the first n
				// of y) and S (the call counter). Any bad argument returns 30000 and touches no
				// script variable.
				final int ARG_ERROR = 30000;
				if (param.length < 4) {
					return ARG_ERROR;
				}
				soldeDataR.nID = getVarID((int) (double) (Double) param[0]);
				soldeDataR.n = (int) (double) (Double) param[1]; // 変数数
				if (soldeDataR.nID < 0 || soldeDataR.nID >= 26
						|| soldeDataR.n <= 0 || soldeDataR.n > SoldeDataR.N) {
					return ARG_ERROR;
				}
				soldeDataR.xend = (double) (Double) param[2]; // 終了値
				soldeDataR.eps = (double) (Double) param[3]; // 許容相対誤差
				if (soldeDataR.eps <= 0) {
					soldeDataR.eps = EPS;
				}
				if (param.length >= 5) {
					soldeDataR.nstep = (int) (double) (Double) param[4]; // 最大呼び出し数
				} else {
					soldeDataR.nstep = 0; // 最大呼び出し数
				}
				soldeDataR.x[0] = exp.GetVar(getVarID('T')); // 変数から読み込み
				for (int i = 0; i < soldeDataR.n; i++) { // 初期値設定
					soldeDataR.y[i] = exp.GetVar(getVarID(i + 'X'));
				}
				soldeDataR.nfun[0] = (int) exp.GetVar(getVarID('S')); // 制御フラグ
				// When S is 0 the step starts at 1% of the interval, e.g. T=0 and xend=2 give
				// h=0.02. Otherwise h keeps the value left by the previous SOLDER call.
				if (soldeDataR.nfun[0] == 0) {
					soldeDataR.h[0] = (soldeDataR.xend - soldeDataR.x[0]) * 0.01; // h=0の場合
				}
				RKF4ad.FuncIf func = new RKF4ad.FuncIf() { // 関数定義
					@Override
					public void func(double x, double[] y, double[] yp, int ypofs) {
						double[] args = new double[soldeDataR.n + 1];
						exp.SetVar(getVarID('T'), x);
						args[0] = x;
						for (int i = 0; i < soldeDataR.n; i++) {
							exp.SetVar(getVarID(i + 'X'), y[i]);
							args[i + 1] = y[i];
						}
						exp.EvalUserFunc(soldeDataR.nID, args); // 微分方程式部
						for (int i = 0; i < soldeDataR.n; i++) {
							yp[i + ypofs] = exp.GetVar(getVarID(i + 'U')); // y'
						}
					}
				};
				RKF4ad.rkf4ad(soldeDataR.x, soldeDataR.h, soldeDataR.y,
						soldeDataR.n, soldeDataR.dy, soldeDataR.eps, func,
						soldeDataR.nstep, soldeDataR.xend, soldeDataR.err,
						soldeDataR.nfun, soldeDataR.ill);
				// The final state goes back to the script: T, X.. and U.. from the first n entries
				// of dy, and S as the function call count. The return value is the rkf4ad status
				// in ill.
				exp.SetVar(getVarID('T'), soldeDataR.x[0]); // xの値
				for (int i = 0; i < soldeDataR.n; i++) {
					exp.SetVar(getVarID(i + 'X'), soldeDataR.y[i]); // yの値
					exp.SetVar(getVarID(i + 'U'), soldeDataR.dy[i]); // y'の値
				}
				exp.SetVar(getVarID('S'), soldeDataR.nfun[0]);
				return soldeDataR.ill[0];
			}
		});

		exp.SetExtUserFunc("SOLDEA", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// SOLDEA(f, n, xend, eps[, flag]) checks its arguments the same way as SOLDER; the
				// one tolerance is used as both the absolute and the relative bound.
				final int ARG_ERROR = 30000;
				if (param.length < 4) {
					return ARG_ERROR;
				}
				soldeDataA.nID = getVarID((int) (double) (Double) param[0]);
				soldeDataA.n[0] = (int) (double) (Double) param[1]; // 変数数
				if (soldeDataA.nID < 0 || soldeDataA.nID >= 26
						|| soldeDataA.n[0] <= 0
						|| soldeDataA.n[0] > SoldeDataA.N) {
					return ARG_ERROR;
				}
				soldeDataA.xend[0] = (double) (Double) param[2]; // 終値
				soldeDataA.epsa[0] = (double) (Double) param[3];
				if (soldeDataA.epsa[0] <= 0) {
					soldeDataA.epsa[0] = EPS;
				}
				soldeDataA.epsr[0] = soldeDataA.epsa[0]; // 許容誤差
				soldeDataA.x[0] = exp.GetVar(getVarID('T')); // x
				for (int i = 0; i < soldeDataA.n[0]; i++) {
					soldeDataA.y[i] = exp.GetVar(getVarID(i + 'X')); // y
				}
				soldeDataA.isw[0] = (int) exp.GetVar(getVarID('S')); // 制御
				// Clears the tens digit of the control value S and keeps the rest, e.g. 123
				// becomes 103; a non-zero fifth argument then sets that digit to 1, giving 113.
				soldeDataA.isw[0] = (soldeDataA.isw[0] / 100) * 100 + (soldeDataA.isw[0] % 10);
				if (param.length >= 5 && (int) (double) (Double) param[4] != 0) { // ユーザフィードバック
					soldeDataA.isw[0] += 10;
				}
				// The callback is passed by method name as a string, so the method diffunc must
				// keep that name. It reads soldeDataA.nID, which was set just above.
				dodam(soldeDataA.x, soldeDataA.y, "diffunc", soldeDataA.n,
						soldeDataA.xend, soldeDataA.isw, soldeDataA.epsa,
						soldeDataA.epsr, soldeDataA.vw, soldeDataA.ivw,
						soldeDataA.icon);
				// T, X.. and S are written back from the in/out arrays; the status in icon is
				// returned.
				exp.SetVar(getVarID('T'), soldeDataA.x[0]);
				for (int i = 0; i < soldeDataA.n[0]; i++) {
					exp.SetVar(getVarID(i + 'X'), soldeDataA.y[i]);
				}
				exp.SetVar(getVarID('S'), soldeDataA.isw[0]);
				return soldeDataA.icon[0];
			}
		});

		// paramplot関数
		exp.SetExtUserFunc("PARAMPLOT", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// PARAMPLOT(f, ts, te, ndt, pen) calls the user function at ndt+1 evenly spaced t
				// values and plots the resulting (X, Y). It returns -1 for fewer than five
				// arguments or ndt < 1.
				final int ARG_ERROR = -1;
				if (param.length < 5) {
					return ARG_ERROR;
				}
				int nID = getVarID((int) (double) (Double) param[0]); // 変数ID
				double ts = (double) (Double) param[1]; // tの始値
				double te = (double) (Double) param[2]; // tの終値
				int ndt = (int) (double) (Double) param[3]; // 分割数
				int kpen = (int) (double) (Double) param[4]; // ペンID
				if (ndt < 1) {
					return ARG_ERROR;
				}
				double dt = (te - ts) / ndt;
				// The first point gets pen 0 and every later point gets kpen. For ts=0, te=1,
				// ndt=4 the points are at t = 0, 0.25, 0.5, 0.75, 1.
				int ipen = 0; // 最初の点のみ0
				for (int i = 0; i <= ndt; i++) {
					// t is computed from i instead of being accumulated, so the last sample lands
					// on te up to rounding.
					double t = i * dt + ts;
					exp.SetVar(getVarID('T'), t);
					exp.EvalUserFunc(nID, 0.0, 0.0);
					float x = (float) exp.GetVar(getVarID('X'));
					float y = (float) exp.GetVar(getVarID('Y'));
					plotData.add(new PlotPoint(x, y, ipen));
					ipen = kpen;
				}
				return 0;
			}
		});

		// contour1m関数 (等高線)
		exp.SetExtUserFunc("CONTOUR", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				final int ARG_ERROR = -1;
				// CONTOUR(f, xs, xe, ndx, ys, ye, ndy, zs, dz, nz, pen) samples Z = f over an
				// (ndx+1)×(ndy+1) grid of X, Y and passes it to cont1m. Counts below 1 return -1.
				if (param.length < 11) {
					return ARG_ERROR;
				}
				int nID = getVarID((int) (double) (Double) param[0]); // 変数ID
				double xs = (double) (Double) param[1]; // xの始値
				double xe = (double) (Double) param[2]; // xの終値
				int ndx[] = { (int) (double) (Double) param[3] }; // 分割数
				double ys = (double) (Double) param[4]; // yの始値
				double ye = (double) (Double) param[5]; // yの終値
				int ndy[] = { (int) (double) (Double) param[6] }; // 分割数
				double zs = (double) (Double) param[7]; // zの始値
				double dz = (double) (Double) param[8]; // 線間隔
				int nz[] = { (int) (double) (Double) param[9] }; // 本数
				int kpen = (int) (double) (Double) param[10]; // ペンID
				if (ndx[0] < 1 || ndy[0] < 1 || nz[0] < 1) {
					return ARG_ERROR;
				}
				// 以下パラメータ設定
				float[] az = new float[(ndx[0] + 1) * (ndy[0] + 1)]; // zデータ配列
				int[] ia = new int[(ndx[0] + 1) * (ndy[0] + 1)]; // 補助記憶配列
				float[] elv = new float[nz[0]]; // 線の高さ配列
				int[] kpen_ = new int[nz[0]]; // ペン配列
				int[] kino = new int[3]; // 処理選択
						kino[0] = 1; // 1:範囲(xymap)有効
				int[] info = new int[8]; // 情報
				int[] icon = { 0 }; // 戻り値に使用する
				int[] ndx1 = { ndx[0] + 1 }; // ia,az配列に使う1辺の配列数
				float[] xymap = new float[8]; // 変換座標
				// The four corners of the sampled rectangle go in lower-left, upper-left,
				// upper-right, lower-right order.
				xymap[0] = (float) xs;
				xymap[1] = (float) ys; // 元座標1左下
				xymap[2] = (float) xs;
				xymap[3] = (float) ye; // 元座標1左上
				xymap[4] = (float) xe;
				xymap[5] = (float) ye; // 元座標右上
				xymap[6] = (float) xe;
				xymap[7] = (float) ys; // 元座標右下
				float[] xi = { 0 }; // 仮想画面用のダミー
				float[] yj = { 0 }; // 仮想画面用のダミー
				// z値計算
				double dx = (xe - xs) / ndx[0];
				double dy = (ye - ys) / ndy[0];
				for (int i = 0; i <= ndx[0]; i++) {
					double x = i * dx + xs;
					for (int j = 0; j <= ndy[0]; j++) {
						double y = j * dy + ys;
						exp.SetVar(getVarID('X'), x);
						exp.SetVar(getVarID('Y'), y);
						exp.EvalUserFunc(nID, 0.0, 0.0);
						az[i + j * (ndx[0] + 1)] = (float) exp.GetVar(getVarID('Z'));
					}
				}
				// 等高線計算
				for (int i = 0; i < nz[0]; i++) {
					// Levels are zs, zs+dz, and so on; e.g. zs=0, dz=0.5, nz=3 give 0, 0.5, 1. A
					// negative pen gives level i pen i+1, otherwise every level uses the given
					// pen.
					elv[i] = (float) (i * dz + zs); // 線の高さ配列
					kpen_[i] = kpen < 0 ? i + 1 : kpen;
				}
				cont1m(az, ia, xi, yj, ndx, ndy, elv, kpen_, nz, kino, info, icon, ndx1, xymap);
				// Returns the status cont1m leaves in icon.
				return icon[0];
			}
		});

		// paramplot3関数
		exp.SetExtUserFunc("PARAMPLOT3", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				final int ARG_ERROR = -1;
				if (param.length < 5) {
					return ARG_ERROR;
				}
				// PARAMPLOT3(f, ts, te, ndt, pen) builds a 3D parametric line and adds it to the
				// GL renderer; the result is 1 if building fails, 0 on success, -1 if arguments
				// are missing.
				int nID = getVarID((int) (double) (Double) param[0]); // 関数ID
				double param_range[] = new double[2]; // 始値終値
				param_range[0] = (double) (Double) param[1];
				param_range[1] = (double) (Double) param[2];
				int ndt = (int) (double) (Double) param[3]; // 分割数
				int ipen = (int) (double) (Double) param[4]; // ペンID
				Func3D func3d = new Func3D(); // 形状データ
				// Pen p >= 0 takes a fixed colour from surfaceView.getColor(p-1). A negative pen p
				// uses the renderer's colour range, alpha and id from SETCAXIS, with offset -p-1,
				// so -1 gives 0 and -3 gives 2.
				if (ipen >= 0) { // ペンID
					func3d.colorMode = 0;
					int c = surfaceView.getColor(ipen - 1);
					func3d.setShapeColorRGBA(c);
				} else {
					func3d.colorMode = 1;
					func3d.setColorOffset(-ipen - 1);
					func3d.setColorRange(glView.renderer.m_ColorRange[0],
							glView.renderer.m_ColorRange[1],
							glView.renderer.m_ColorAlpha);
					func3d.setColorID(glView.renderer.m_nColorID);
				}
				// The current 2D line width is applied to the 3D line as well.
				func3d.setLineWidth(surfaceView.getLineWidth());
				if (!func3d.CreateParametricLine(exp, nID, param_range, ndt)) {
					return 1;
				}
				glView.renderer.addShape(func3d);
				glView.requestRender();
				return 0;
			}
		});

		// paramsurf3関数
		exp.SetExtUserFunc("PARAMSURF3", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				final int ARG_ERROR = -1;
				// PARAMSURF3 needs nine arguments: the function, then range and division count for
				// each of two parameters, a periodicity mask and a pen.
				if (param.length < 9) {
					return ARG_ERROR;
				}
				double param_range[][] = new double[2][2]; // 始値終値
				int ndiv[] = new int[2]; // 分割数
				boolean bPeriodic[] = new boolean[2]; // 周期表面
				int nID = getVarID((int) (double) (Double) param[0]); // 変数ID
				param_range[0][0] = (double) (Double) param[1];
				param_range[0][1] = (double) (Double) param[2];
				ndiv[0] = (int) (double) (Double) param[3]; // 分割数1
				param_range[1][0] = (double) (Double) param[4];
				param_range[1][1] = (double) (Double) param[5];
				ndiv[1] = (int) (double) (Double) param[6]; // 分割数2
				int loop = (int) (double) (Double) param[7]; // 周期性
				// Bit value 2 makes the first parameter periodic and bit value 1 the second, so 3
				// sets both and 2 sets only the first.
				bPeriodic[0] = (loop & 2) != 0; // 周期面
				bPeriodic[1] = (loop & 1) != 0; // ループ面
				int ipen = (int) (double) (Double) param[8]; // ペンID
				Func3D func3d = new Func3D(); // 形状データ
				// Pen handling is the same as in PARAMPLOT3.
				if (ipen >= 0) { // ペンID
					func3d.colorMode = 0;
					int c = surfaceView.getColor(ipen - 1);
					func3d.setShapeColorRGBA(c);
				} else {
					func3d.colorMode = 1;
					func3d.setColorOffset(-ipen - 1);
					func3d.setColorRange(glView.renderer.m_ColorRange[0],
							glView.renderer.m_ColorRange[1],
							glView.renderer.m_ColorAlpha);
					func3d.setColorID(glView.renderer.m_nColorID);
				}
				if (!func3d.CreateParametricSurface(exp, nID, param_range, ndiv, bPeriodic)) {
					return 1;
				}
				glView.renderer.addShape(func3d);
				glView.requestRender();
				return 0;
			}
		});

		// contour3関数 (3D等高線)
		exp.SetExtUserFunc("CONTOUR3", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				final int ARG_ERROR = -1;
				// CONTOUR3 needs eleven arguments: the function, then a range and division count
				// for each of three axes, and a pen; the grid is passed to CreateImplicit.
				if (param.length < 11) {
					return ARG_ERROR;
				}
				double param_range[][] = new double[3][2]; // 範囲
				int ndiv[] = new int[3]; // 分割数
				int nID = getVarID((int) (double) (Double) param[0]); // 変数ID
				param_range[0][0] = (double) (Double) param[1];
				param_range[0][1] = (double) (Double) param[2];
				ndiv[0] = (int) (double) (Double) param[3]; // 分割数1
				param_range[1][0] = (double) (Double) param[4];
				param_range[1][1] = (double) (Double) param[5];
				ndiv[1] = (int) (double) (Double) param[6]; // 分割数2
				param_range[2][0] = (double) (Double) param[7];
				param_range[2][1] = (double) (Double) param[8];
				ndiv[2] = (int) (double) (Double) param[9]; // 分割数3
				int ipen = (int) (double) (Double) param[10]; // ペンID
				Func3D func3d = new Func3D(); // 形状データ
				if (ipen >= 0) { // ペンID
					func3d.colorMode = 0;
					int c = surfaceView.getColor(ipen - 1);
					func3d.setShapeColorRGBA(c);
				} else {
					func3d.colorMode = 1;
					func3d.setColorOffset(-ipen - 1);
					func3d.setColorRange(glView.renderer.m_ColorRange[0],
							glView.renderer.m_ColorRange[1],
							glView.renderer.m_ColorAlpha);
					func3d.setColorID(glView.renderer.m_nColorID);
				}
				if (!func3d.CreateImplicit(exp, nID, param_range, ndiv)) {
					return 1;
				}
				glView.renderer.addShape(func3d);
				glView.requestRender();
				return 0;
			}
		});

		// setcaxis関数
		exp.SetExtUserFunc("SETCAXIS", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				final int ARG_ERROR = -1;
				if (param.length < 3) {
					return ARG_ERROR;
				}
				// These renderer values are read only when a shape is built with a negative pen,
				// so SETCAXIS affects shapes created after it.
				glView.renderer.m_ColorRange[0] = (double) (Double) param[0];
				glView.renderer.m_ColorRange[1] = (double) (Double) param[1];
				glView.renderer.m_nColorID = (int) (double) (Double) param[2];
				if (param.length > 3) {
					glView.renderer.m_ColorAlpha = (double) (Double) param[3];
				}
				return param.length;
			}
		});

		// gr3dset関数
		exp.SetExtUserFunc("GR3DSET", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				final int ARG_ERROR = -1;
				if (param.length < 4) {
					return ARG_ERROR;
				}
				// nID counts from 1 here and is not passed through getVarID; 0 or below applies
				// the transform to every shape.
				int nID = (int) (double) (Double) param[0];
				float trans_val[] = new float[3];
				trans_val[0] = (float) (double) (Double) param[1];
				trans_val[1] = (float) (double) (Double) param[2];
				trans_val[2] = (float) (double) (Double) param[3];
				float rotate_val[] = new float[3];
				rotate_val[0] = 0;
				rotate_val[1] = 0;
				rotate_val[2] = 0;
				// Rotation needs at least seven arguments and scale at least ten; e.g. eight
				// arguments set the rotation but leave scale at 1.
				if (param.length >= 7) {
					rotate_val[0] = (float) (double) (Double) param[4];
					rotate_val[1] = (float) (double) (Double) param[5];
					rotate_val[2] = (float) (double) (Double) param[6];
				}
				float scale_val[] = new float[3];
				scale_val[0] = 1;
				scale_val[1] = 1;
				scale_val[2] = 1;
				if (param.length >= 10) {
					scale_val[0] = (float) (double) (Double) param[7];
					scale_val[1] = (float) (double) (Double) param[8];
					scale_val[2] = (float) (double) (Double) param[9];
				}
				int ret = -1;
				GLShape shape;
				if (nID > 0) {
					nID--;
					if (nID < glView.renderer.shapeList.size()) {
						shape = glView.renderer.shapeList.get(nID);
						// Each shape is reset with init, then scaled, rotated and translated in
						// that order, so translation is not affected by the scale.
						shape.init();
						shape.scale(scale_val[0], scale_val[1], scale_val[2]);
						shape.rotateAfterOwn(rotate_val[0], rotate_val[1],
								rotate_val[2]);
						shape.translateAfter(trans_val[0], trans_val[1],
								trans_val[2]);
						ret = 0;
					}
				} else {
					Iterator<GLShape> iter = glView.renderer.shapeList
							.iterator();
					while (iter.hasNext()) {
						shape = iter.next();
						shape.init();
						shape.scale(scale_val[0], scale_val[1], scale_val[2]);
						shape.rotateAfterOwn(rotate_val[0], rotate_val[1],
								rotate_val[2]);
						shape.translateAfter(trans_val[0], trans_val[1],
								trans_val[2]);
						ret = 0;
					}
				}
				// Returns -1 for an index past the list, or when the list is empty; otherwise 0.
				glView.requestRender();
				return ret;
			}
		});

		// 以下デバッグ用
		// 変数ダンプ
		exp.SetExtUserFunc("DUMPVAR", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// Lists the user variable table first, then 100 evaluator slots. Slots 0..25 are
				// labelled A..Z and later ones as [nn]. Even entries are followed by ", " and odd
				// ones by a newline, so two entries share each line.
				ArrayList<String> lst = exp.GetVarTable();
				strResults += "\n";
				for (int i = 0; i < lst.size(); i++) {
					String s = lst.get(i);
					strResults += String.format("%-4s=%g", s,
							exp.GetVarUser(i));
					if ((i % 2) == 0) {
						strResults += ", ";
					} else {
						strResults += "\n";
					}
				}
				strResults += "\n";
				for (int i = 0; i < 100; i++) {
					if (i <= 25) {
						strResults += String.format("%c   =%g", i + 'A',
								exp.GetVar(i));
					} else {
						strResults += String.format("[%2d]=%g", i,
								exp.GetVar(i));
					}
					if ((i % 2) == 0) {
						strResults += ", ";
					} else {
						strResults += "\n";
					}
				}
				setTextResults(strResults);
				return param.length;
			}
		});
		// オペコードダンプ
		exp.SetExtUserFunc("DUMPOP", new Expression.OnUserProcInterface() {
			@Override
			public double onUserProc(Object[] param) {
				// The start and end values returned through these arrays are not used; only the
				// dump text is appended.
				int[] pnEvalS = new int[1];
				int[] pnEvalE = new int[1];
				strResults += "\n" + exp.DumpOpCode(" ", ";\n", pnEvalS, pnEvalE);
				setTextResults(strResults);
				return param.length;
			}
		});
	}

	/*
	 * 表生成用関数 (ネイティブ側から名前で呼ばれる)
	 */
	private void diffunc(double x, double y[], double yp[]) {
		// Mirrors the SOLDER callback: sets T and X.., calls the SOLDEA function with (x, y...),
		// and reads as many derivatives from U, V, W as y has entries.
		double[] param = new double[y.length + 1];
		exp.SetVar(getVarID('T'), x); // data.xの現在値をセット
		param[0] = x;
		for (int i = 0; i < y.length; i++) {
			exp.SetVar(getVarID(i + 'X'), y[i]); // data.yの現在値をセット
			param[i + 1] = y[i];
		}
		exp.EvalUserFunc(soldeDataA.nID, param); // 式計算
		for (int i = 0; i < y.length; i++) {
			yp[i] = exp.GetVar(getVarID(i + 'U')); // y'をセット
		}
	}

	/*
	 * 表生成用外部メソッド
	 */
	public native int dodam(double[] x, double[] y, String diffunc, int[] n,
			double[] xend, int[] isw, double[] epsa, double[] epsr, double[] vw,
			int[] ivw, int[] icon);

	/*
	 * 等高線用外部メソッド
	 */
	public native int cont1m(float[] az, int[] ia, float[] xi, float[] yj, int[] ndx,
			int[] ndy, float[] elv, int[] kpen, int[] nz, int[] kino,
			int[] info, int[] icon, int[] ndx1, float[] xymap);

	/*
	 * plot関数
	 * 
	 * @param x = x座標 y = y座標 ipen = ペン状態
	 */
	public void plot(float x, float y, int ipen) {
		// Appends to the current run's points without the lock, in the same way as the PLOT
		// function.
		plotData.add(new PlotPoint(x, y, ipen));
	}

	/*
	 * 変数名を変数IDに変換 (0'A')から(25'Z')
	 */
	private int getVarID(int var) {
		// Upper and lower case give the same id: 'X' (88) and 'x' (120) both give 23. Codes below
		// 'A' give negative ids, and those between 'Z' and 'a' give 26..31, e.g. '[' gives 26;
		// only SOLDER and SOLDEA range-check the result.
		int id = var - 'A';
		if (var >= 'a') {
			id = var - 'a';
		}
		return id;
	}

	/*
	 * 新規作成ボタンが押す
	 */
	private void onNew() {
		// Empties the editor and file name, then does everything onClear does.
		editText.setText(""); // プログラムクリア
		setFileName("");
		onClear();
	}

	/*
	 * クリアボタンが押される
	 */
	private void onClear() {
		// The thread is stopped before the evaluator is reset, so a running program never sees a
		// reset. The 2D view is told to wait before the plot data is cleared, and is redrawn only
		// after colours and line settings are back at their defaults.
		stopEvalThread(); // スレッドが実行中なら止める
		exp.Reset(); // 電卓をリセット
		clearResults(); // 結果クリア
		surfaceView.queueEvent(SimpleSurfaceView.EVENT_WAIT, 0, 0); // クリア
		synchronized (lock) { // 描画側との排他
			clearPlotData(); // 描画データクリア
		}
		surfaceView.setDefaultColor();
		surfaceView.setLineWidth(0);
		surfaceView.setGradientSpan(0);
		surfaceView.queueEvent(SimpleSurfaceView.EVENT_DRAW, 0, 0); // 初期化
		glView.renderer.clearShape();
		changeView(false);
	}

	/*
	 * 結果クリア
	 */
	private void clearResults() {
		strResults = ""; // 結果文字列クリア
		setTextResults(strResults);
	}

	/*
	 * 描画データクリア
	 */
	private void clearPlotData() {
		// Callers hold lock. Each run's list is emptied before the outer list is cleared, so a
		// PlotData still referenced elsewhere, such as plotData after postprocRun, ends up empty
		// too.
		for (int i = 0; i < plotDataList.size(); i++) {
			plotDataList.get(i).clear(); // 個別クリア
		}
		plotDataList.clear();
	}

	/*
	 * 数式のコンパイル
	 * 
	 * @return true=正常, false=エラー発生
	 */
	private boolean compile() {
		boolean bOk = false;
		String strExp = editText.getText().toString(); // エディットテキストから読み込み
		// An empty program shows "Empty" and returns false without touching the evaluator.
		if (strExp.length() == 0) { // 空文字
			strResults = "Empty";
			setTextResults(strResults);
		} else {
			// Output starts empty here, so print output from an earlier run is dropped when the
			// next run compiles.
			strResults = ""; // 出力文字列クリア
			int[] nStart = new int[1];
			int[] nEnd = new int[1];
			exp.Compile(strExp); // コンパイル
			if (!exp.IsError()) { // エラーチェック
				bOk = true;
			} else {
				int nErrLine = exp.GetParsePos(nStart, nEnd); // エラー位置
				// A zero-width error position p > 0 is widened to p-1..p so one character is
				// highlighted, e.g. 5..5 becomes 4..5.
				if (nStart[0] == nEnd[0] && nStart[0] > 0) { // 選択幅が0の場合、見やすくするため1文字選択させる
					nStart[0]--;
				}
				editText.setSelection(nStart[0], nEnd[0]); // エラー位置の選択
				// The line index is shown 1-based.
				strResults += String.format("Error in Line %d\n", nErrLine + 1);
				setTextResults(strResults); // 結果テキストに表示
			}
		}
		return bOk;
	}

	/*
	 * 式計算用スレッドを開始する
	 */
	private void startEvalThread() {
		if (handler == null) { // ハンドラ設定
			// Created once, on the UI thread that runs onRun, so handleMessage runs on the main
			// thread whichever thread sends.
			handler = new Handler() {
				/*
				 * ハンドラコールバック(メインスレッドで動作する)
				 */
				@Override
				public void handleMessage(Message msg) {
					// 結果を表示
					switch (msg.what) {
					case MES_DONE:
						postprocRun();
						break;
					default:
						// Any abort replaces all output collected so far with "Aborted".
						strResults = "Aborted";
						setTextResults(strResults);
						break;
					}
				}
			};
		}
		// スレッド設定
		if (thread == null) {
			// A new worker is made only when none exists; onRun calls stopEvalThread first, so
			// thread is null here.
			thread = new Thread() {
				/*
				 * 動作部分(スレッドで動作する)
				 */
				@Override
				public void run() {
					exp.Restart();
					// The loop ends when the expression finishes or when isRunning is cleared;
					// stopEvalThread clears the flag and waits for this thread, which notices the
					// request at its next step boundary.
					while (exp.EvalOneStep() && isRunning) {
						// 式計算
					}
					// Still true only if the loop ended because the program finished, not because
					// a stop was requested.
					if (isRunning) {
						exp.GetEvaluatedAns(); // 最終計算結果を得る
						// Cleared before MES_DONE is posted, so a later stopEvalThread finds
						// nothing to stop.
						isRunning = false;
						handler.sendEmptyMessage(MES_DONE); // UIスレッドで結果を表示
					} else {
						handler.sendEmptyMessage(MES_ABORT); //中断メッセージ
					}
					thread = null;
				}
			};
			if (thread != null) {
				// Set before start so the first loop test does not see a stale false.
				isRunning = true;
				thread.start(); // スレッド開始
			}
		}
	}

	/*
	 * スレッドが実行中なら止める
	 */
	private void stopEvalThread() {
		// Clearing the flag makes the running loop exit and send MES_ABORT; the thread is joined,
		// so it has left the evaluator before a reset or a new run touches it.
		isRunning = false;
		// Copied to a local because the worker sets the field to null as it ends.
		Thread t = thread;
		if (t != null) { // スレッドを停止する
			try {
				// An interrupted join is ignored, and the field is still cleared.
				t.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
	}

	/*
	 * 実行ボタンが押された
	 */
	private void onRun() {
		// スレッドが実行中なら止める
		surfaceView.queueEvent(SimpleSurfaceView.EVENT_WAIT, 0, 0); // クリア
		// The earlier run must be joined before compile, because compile reuses the same
		// evaluator.
		stopEvalThread();
		if (handler != null) {
			// The stopped run's abort message must not overwrite the results of this one.
			handler.removeMessages(MES_ABORT);
		}
		// コンパイル
		if (compile()) { // コンパイルする
			// コンパイル時のエラーがない場合、実行する
			enableButtons(false); // ボタンを表示禁止
			// Each run gets a new PlotData, so a list entry added by an earlier run is never
			// appended to.
			plotData = new PlotData();
			startEvalThread(); // スレッド開始
		}
	}

	/*
	 * 式評価後の処理
	 */
	private void postprocRun() {
		// 結果を表示
		strResults += String.format("Ans = %g", exp.GetAns());
		if (exp.IsError()) {
			strResults += " (Error occured)\n";
		} else {
			strResults += "\n";
		}
		// 描画データがあるなら、plotDataListに登録する
		if (plotData.size() > 0) {
			synchronized (lock) { // 描画側との排他
				plotDataList.add(plotData); // 描画データをplotDataListに登録
			}
		}
		setTextResults(strResults);
		// 描画要求
		surfaceView.queueEvent(isAnime ? SimpleSurfaceView.EVENT_ANIME : SimpleSurfaceView.EVENT_DRAW, 0, 0); // 描画
	}

	/*
	 * 軸設定
	 */
	private void onAxis(final int varid, final int rid) {
		// varid 0 is the x axis and 1 the y axis. The first five strings of R.array.axis serve
		// both as field labels and as Bundle keys.
		OptionDialog od = new OptionDialog(this);
		// リソース文字列配列
		final String[] strItem = getResources().getStringArray(R.array.axis);
		// バンドルをコンテンツとして設定
		Bundle bundle = OptionDialog.bundle("setting",
				strItem[0], (float) surfaceView.m_Min[varid],
				strItem[1], (float) surfaceView.m_Max[varid],
				strItem[2], surfaceView.m_nDiv[varid],
				strItem[3], surfaceView.m_szLabel[varid],
				strItem[4], surfaceView.m_szFmt[varid]
		);
		od.setTitle(rid)
				.setLeftCheckBox(false)
				// ダイアログの設定
				.setContents(bundle, "setting")
				// コンテンツの設定
				.setPositiveButton(R.string.ok, new OptionDialog.OnClickListener() {
					// 肯定的なボタンの設定
					@Override
					public void onClick(Bundle bundle) {
						// ＯＫ時の処理
						surfaceView.queueEvent(SimpleSurfaceView.EVENT_WAIT, 0,
								0); // クリア
						// Min and max pass through the dialog as floats, so a double such as 0.1
						// comes back as 0.10000000149011612.
						surfaceView.m_Min[varid] = bundle.getFloat(strItem[0]);
						surfaceView.m_Max[varid] = bundle.getFloat(strItem[1]);
						surfaceView.m_nDiv[varid] = bundle.getInt(strItem[2]);
						surfaceView.m_szLabel[varid] = bundle
								.getString(strItem[3]);
						surfaceView.m_szFmt[varid] = bundle
								.getString(strItem[4]);
						// The new settings are applied and a redraw queued only on OK; Cancel does
						// nothing.
						surfaceView.setAxis();
						surfaceView.queueEvent(SimpleSurfaceView.EVENT_DRAW, 0, 0); // 初期化
					}
				}).setNegativeButton(R.string.cancel, new OptionDialog.OnClickListener() {
					@Override
					public void onClick(Bundle bundle) {
					}
				}).show(); // 否定的ボタンの設定
	}

	/*
	 * ライン設定
	 */
	private void onLine() {
		// The first two strings of R.array.line label the width and gradient fields and serve as
		// their Bundle keys.
		OptionDialog od = new OptionDialog(this);
		// リソース文字列配列
		final String[] strItem = getResources().getStringArray(R.array.line);
		// バンドルをコンテンツとして設定
		Bundle bundle = OptionDialog.bundle("setting",
				strItem[0], surfaceView.getLineWidth(),
				strItem[1], surfaceView.getGradientSpan()
		);
		od.setTitle(R.string.line)
				.setLeftCheckBox(false)
				// ダイアログの設定
				.setContents(bundle, "setting")
				// コンテンツの設定
				.setPositiveButton(R.string.ok, new OptionDialog.OnClickListener() {
					// 肯定的なボタンの設定
					@Override
					public void onClick(Bundle bundle) {
						// ＯＫ時の処理
						surfaceView.queueEvent(SimpleSurfaceView.EVENT_WAIT, 0,
								0); // クリア
						surfaceView.setLineWidth(bundle.getInt(strItem[0]));
						surfaceView.setGradientSpan(bundle.getInt(strItem[1]));
						surfaceView.queueEvent(SimpleSurfaceView.EVENT_DRAW, 0, 0); // 初期化
					}
				}).setNegativeButton(R.string.cancel, new OptionDialog.OnClickListener() {
					@Override
					public void onClick(Bundle bundle) {
					}
				}).show(); // 否定的ボタンの設定
	}

	/*
	 * ファイル名リストを入手する
	 */
	private String[] getFileNames(String dir) { // dirがnullなら格納ファイル名
		// For a directory, lists asset files whose names end in "txt" (no dot is required). For
		// null, lists every entry in the app's files directory, without filtering. An IOException
		// from the asset list returns null.
		String[] ret = null;
		if (dir != null) {
			AssetManager as = getResources().getAssets();
			String[] files;
			try {
				files = as.list(dir);
				ArrayList<String> lst = new ArrayList<String>();
				for (int i = 0; i < files.length; i++) {
					if (files[i].endsWith(DEFAULT_EXT)) {
						lst.add(files[i]);
					}
				}
				ret = new String[lst.size()];
				for (int i = 0; i < lst.size(); i++) {
					ret[i] = lst.get(i);
				}
			} catch (IOException e) {
			}
		} else {
			File[] files = (new File(getFilesDir().getPath())).listFiles();
			ret = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				ret[i] = files[i].getName();
			}
		}
		// 文字列リストのソート比較関数 (アルファベット順)
		Comparator<Object> comparator = new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				String p1 = (String) o1;
				String p2 = (String) o2;
				return (p1.compareToIgnoreCase(p2));
			}
		};
		if (ret != null) {
			Arrays.sort(ret, comparator);
		}
		return ret;
	}

	/*
	 * 配列の中から指定の文字列のIDを取得する
	 */
	private int findFileId(String[] names, String name) {
		// Returns -1 when name is null or absent, and the single-choice list then opens with
		// nothing checked.
		int id = -1;
		if (name != null) {
			for (int i = 0; i < names.length; i++) {
				if (name.equals(names[i])) {
					id = i; // 配列のID番号
					break;
				}
			}
		}
		return id;
	}

	/*
	 * プログラムファイルを読み込む
	 */
	private static final String DEFAULT_FILE = "about.txt";
	/**
	 * Suffix used by getFileNames to filter asset listings.
	 */
	private static final String DEFAULT_EXT = "txt";

	private void onLoad(int strid, int dirid) {
		String dir;
		// The Load item reads private storage (dir null); every sample item lists its asset
		// directory.
		if (strid == R.string.load) {
			dir = null;
		} else {
			dir = getResources().getString(dirid);
		}
		final String[] names = getFileNames(dir);

		if (names == null || names.length == 0) {
			// 何もファイルがない場合……
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(strid) // ダイアログの設定
					.setMessage(R.string.nofile) // タイトルとメッセージ
					.setNegativeButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								// 否定的なボタンの設定
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			return;
		}

		// 指定の文字列の配列ID番号を取得する
		final int[] selected = { findFileId(names, fileName) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(strid)
				// ダイアログの設定
				.setSingleChoiceItems(names, selected[0],
						new DialogInterface.OnClickListener() {
							// 選択項目のリスト
							public void onClick(DialogInterface dialog,
									int which) {
								selected[0] = which; // 選択したID番号を覚える
							}
						})
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// 肯定的なボタンの設定
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// OK with nothing chosen keeps -1 and does nothing; onClear runs
								// only after a successful load.
								if (selected[0] >= 0 && selected[0] < names.length) {
									if (loadFile(names[selected[0]], dir)) {
										onClear();
									}
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// 否定的なボタンの設定
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/*
	 * プログラムファイルを保存する
	 */
	private void onSave() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// This EditText shadows the editor field inside this method, but saveFile still writes the
		// main editor's text.
		final EditText editText = new EditText(this);
		editText.setText(fileName);
		editText.setInputType(InputType.TYPE_CLASS_TEXT); // 文字列用
		final MainActivity activity = this; // 内部クラスから参照するため
		builder.setTitle(R.string.save)
				// ダイアログの設定
				.setView(editText) // 入力エディットの表示
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// 肯定的なボタンの設定
							public void onClick(DialogInterface dialog,
									int whichButton) {
								final String str = editText.getText()
										.toString(); // エディットテキストを読み取る
								// An empty name is ignored; an existing file is overwritten only
								// after a second confirmation.
								if (!str.isEmpty()) {
									File file = new File(getFilesDir(), str);
									if (!file.exists()) {
										saveFile(str); // 未存在なら
									} else {
										// 上書き確認ダイアログ
										new AlertDialog.Builder(activity)
												.setTitle(R.string.save)
												.setMessage(
														getResources()
																.getString(
																		R.string.overwrite,
																		str))
												.setPositiveButton(
														getResources()
																.getString(
																		R.string.ok),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
																saveFile(str);
															}
														})
												.setNegativeButton(
														getResources()
																.getString(
																		R.string.cancel),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int whichButton) {
															}
														}).show();
									}
								}
							}
						}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					// 否定的なボタンの設定
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	/*
	 * ファイルを消去する
	 */
	private void onDelete() {
		final String[] names = getFileNames(null);

		if (names == null || names.length == 0) {
			// 何もファイルがない場合……
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete) // ダイアログの設定
					.setMessage(R.string.nofile) // タイトルとメッセージ
					.setNegativeButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								// 否定的なボタンの設定
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
			return;
		}

		// The per-row check flags start false and are updated as rows are toggled; OK deletes
		// every checked name.
		final boolean[] selected = new boolean[names.length];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete)
				// ダイアログの設定
				.setMultiChoiceItems(names, selected,
						new DialogInterface.OnMultiChoiceClickListener() {
							// 選択項目のリスト
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								selected[which] = isChecked; // チェックされた状態をセット
							}
						})
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// 肯定的なボタンの設定
							public void onClick(DialogInterface dialog,
									int whichButton) {
								for (int i = 0; i < selected.length; i++) {
									if (selected[i]) {
										deleteFile(names[i]); // ファイルを削除
									}
								}
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// 否定的なボタンの設定
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/*
	 * ファイルを読み込む
	 */
	private boolean loadFile(String name, String dir) { // dirがnullなら格納ファイル
		boolean bOk = false;
		// The editor is cleared before reading and its old text put back if an IOException occurs.
		String prevText = editText.getText().toString(); // put back if the read fails
		editText.setText("");
		try {
			InputStream in;
			if (dir != null) {
				AssetManager as = getResources().getAssets();
				in = as.open(dir + "/" + name);
			} else {
				in = openFileInput(name);
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(in,
					"MS932"));
			StringBuilder sb = new StringBuilder();
			String str;
			// readLine strips line endings, and each line is rejoined with "\n", so CRLF files
			// load with LF and the text always ends in a newline.
			while ((str = br.readLine()) != null) {
				sb.append(str + "\n");
			}
			in.close();
			editText.setText(sb.toString());
			// The file name and title change only after a successful read.
			setFileName(name); // 文字列の上書き
			bOk = true;
		} catch (IOException e) {
			editText.setText(prevText);
		}
		return bOk;
	}

	/*
	 * ファイルを保存する
	 */
	private boolean saveFile(String name) {
		boolean bOk = false;
		try {
			// Writes the editor text to private storage, replacing any file of that name, and
			// returns false on failure with no message shown.
			OutputStream out = openFileOutput(name, Context.MODE_PRIVATE);
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out,
					"MS932"));
			wr.append(editText.getText().toString());
			wr.close();
			out.close();
			setFileName(name); // 文字列の上書き
			bOk = true;
		} catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException: the name holds a path separator
		}
		return bOk;
	}

	/*
	 * どんなアプリでしょう
	 */
	private void onAbout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The About text is followed by the evaluator's function names, separated by spaces.
		String mes = getResources().getString(R.string.about) + "\n\nFunctions:\n"
				+ exp.GetSupportedFuncList(" ");
		builder.setTitle(R.string.action_about) // ダイアログの設定
				.setMessage(mes) // タイトルとメッセージ
				.setNegativeButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							// 否定的なボタンの設定
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}
}
