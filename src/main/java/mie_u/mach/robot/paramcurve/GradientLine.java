/*
 * Draws a polyline one point per call, coloring each new segment with a LinearGradient that blends
 * between neighbouring entries of a color list. draw moves to the next color pair after a set
 * distance along the line, taken from spans. drawCounting moves to the next pair after a set
 * number of calls, taken from count. Both methods share the color state (colorID, color0/color1,
 * colorPre) and the previous point, which init and initColorStat reset. A call with plot false
 * lifts the pen, so the next plotted call starts a fresh stroke from that point.
 */
package mie_u.mach.robot.paramcurve;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * 線をグラデーションさせるクラス。<br>
 * グラデーションの色の変わり方（配列）と、区切り方(幅か個数)を指定するとそのように線を変化させる。<br>
 * 頂点は直線で結ばれて、parmCurve系のクラスに適用されると曲線になる。<br>
 */
public class GradientLine {

	/**
	 * Channel arrays (alpha, red, green, blue): argb0 is the start color of the current pair,
	 * argb1 its end color, and argb2 scratch space for the blended color.
	 */
	private int[] argb0 = new int[4];
	private int[] argb1 = new int[4];
	private int[] argb2 = new int[4];
	/**
	 * Distance already travelled inside the current span in draw; once it would pass
	 * spans[colorID], the pair advances.
	 */
	private float len = 0f;
	private int counter = 0;// drawCountingでの描画回数
	private int colorID = 0;

	private int[] colors;
	private float[] spans;
	private int[] count;

	private int color0;// 同じグラデーションの2色
	private int color1;
	private int colorPre;
	private int colorCur;
	/**
	 * Previous point, where the next segment starts; set at the end of every draw or drawCounting
	 * call.
	 */
	private float xpre, ypre;

	/**
	 * default constructor<br>
	 * */
	public GradientLine() {
		colors = new int[1];
		spans = new float[]{10};// 10ドットごとのグラデーション
		count = new int[]{10};// 10回ごとにグラデーションする
		init();
	}

	private void argb(final int color, int[] arr) {
		arr[0] = Color.alpha(color);
		arr[1] = Color.red(color);
		arr[2] = Color.green(color);
		arr[3] = Color.blue(color);
	}

	/**
	 * グラデーション用Paintdの点の色(color)とそれに対応するグラデーションの変わり方(span)を決める。<br>
	 * spanの個数は色の個数よりも1少ない。<br>
	 * 例 : color = {0xFF000000, 0xFFFFFFFF, 0xFF000000}<br>
	 * &#9;&#9; span = {30, 70}<br>
	 * とした場合に、黒→(30ドットで)白→(70ドットで)黒にグラデーションが変化するようになる。<br>
	 * sin, cosなどの関数で移動する点の場合、点の移動量が急激に変わるとグラデーションの移動量も急激に変わるので違和感がある。<br>
	 * 移動量に合わせて周期のseriesを調整したほうがよい。<br>
	 * 一律に同じセットを使用するのではなく、選択肢から選べる形にすると良い。<br>
	 * 配列を丸ごと渡すので、配列の数を違えることで多様性をもてる。<br>
	 * @param color : グラデーションの色の列。ARGB。<br>
	 * @param span : グラデーションの区間（ドット数）。配列の数は色の数より1つ少ない。<br>
	 */
	public void setGradient(int[] color, float[] span) {
		this.colors = color;
		this.spans = span;
		init();
	}

	/**
	 * グラデーション用Paintの点の色(color)とそれに対応するグラデーションの変わり方(count)を決める。
	 * 動いているかどうかによらず（count時だけ）、一定間隔でグラデーション変化する。
	 * @param color : グラデーションの色の列。ARGB。
	 * @param count : グラデーション変化させる時間
	 * */
	public void setGradientCount(int[] color, int[] count) {
		this.colors = color;
		this.count = count;
		init();
	}

	/**
	 * グラデーションの始まるカラーの選択。<br>
	 * num=colorのリストの選択番号（0〜(n-2)）。<br>
	 * 範囲外の番号を指定した場合は、(n-1)で割った余りの番号になる。<br>
	 * */
	public void setStartColorID(int num) {
		// initColorStat wraps the value into 0..(n-2); e.g. with 4 colors, num -5 becomes 5 % 3 =
		// 2, so the gradient starts at colors[2] and runs toward colors[3].
		colorID = Math.abs(num);
		initColorStat();
	}

	private void init() {
		len = 0f;
		counter = 0;
		initColorStat();
	}

	private void initColorStat() {
		// With one color there is no pair, so colorID stays 0 and color1 below falls back to
		// color0.
		if (colors.length <= 1) colorID = 0;
		else colorID %= colors.length - 1;
		colorPre = color0 = colors[colorID];
		color1 = (colorID + 1) < colors.length ? colors[colorID + 1] : color0;
		argb(color0, argb0);
		argb(color1, argb1);
	}

	/**
	 * 線描画を制御するメソッド。plotをfalseにすると、内部をリセットして次点からの描画で使用できるようにする。<br>
	 *  (x, y)は座標系グリッドで言えば、世界座標ではない。キャンバス左上を原点とした座標系。<br>
	 *	ownerがViewなどでdrawメソッドを持っている場合に、その座標系（左上原点）ですると処理が速い。<br>
	 * @param canvas : ownerのキャンバス<br>
	 * @param x : x座標<br>
	 * @param y : y座標<br>
	 * @param plot : 表示・非表示の選択。false=処理中断、true=処理続行<br>
	 * @param stroke : 線の太さ、色の指定<br>
	 * */
	public void draw(Canvas canvas, float x, float y, boolean plot, Paint stroke) {
		if (plot) {
			// 過去のグラデーションと結ぶメソッドなのに、paintが（上書き）共用の場合は、太さや丸も変化するので、
			// メソッド内のfinal変数に保持してから直前のものに戻すようにしている
			Paint.Cap cap = stroke.getStrokeCap();
			Paint.Join join = stroke.getStrokeJoin();
			Path p = new Path();
			float dx = x - xpre;
			float dy = y - ypre;
			float wid = (float) Math.sqrt(dx*dx + dy*dy);
			// Splits the segment at every span boundary it crosses. Example: span 30, len 20, wid
			// 25 gives dw 10, so a piece is cut 10/25 of the way along and fully reaches color1;
			// the remaining wid is 15.
			while (len + wid > spans[colorID]) {
				float dw = spans[colorID] - len;
				float xt = xpre + (dx * (dw / wid));
				float yt = ypre + (dy * (dw / wid));
				stroke.setShader(new LinearGradient(xpre, ypre, xt, yt, colorPre, color1, Shader.TileMode.CLAMP));
				// BUTT caps and BEVEL joins keep the cut pieces from overlapping at their ends,
				// where the overlap would paint over the blend.
				stroke.setStrokeCap(Paint.Cap.BUTT);// Round系は、startとendに円がつくので使用しない
				stroke.setStrokeJoin(Paint.Join.BEVEL);// Round系は、屈曲点に円がつくので使用しない
				p.moveTo(xpre, ypre);
				p.lineTo(xt, yt);
				canvas.drawPath(p, stroke);
				p.reset();
				stroke.setShader(null);
				xpre = xt;
				ypre = yt;
				len = 0f;
				colorPre = color0 = color1;
				colorID++;
				// After the last pair the cycle restarts at colors[0] rather than continuing from
				// the last color reached.
				if (colorID >= colors.length - 1) {
					colorID = 0;
					colorPre = color0 = colors[colorID];
				}
				color1 = (colorID + 1) < colors.length ? colors[colorID + 1] : color0;
				argb(color0, argb0);
				argb(color1, argb1);
				// dx and dy are now measured from the cut point but keep the same direction, so
				// dw/wid still places the next cut on the original line.
				wid -= dw;
				dx = x - xpre;
				dy = y - ypre;
			}
			len += wid;
			for (int i=0; i<4; i++) {
				// Blends each channel linearly by len/span; e.g. red 0→255 with len 15 of span 30
				// gives 127.
				argb2[i] = (int)((argb1[i] - argb0[i]) * len / spans[colorID]) + argb0[i];
			}
			colorCur = Color.argb(argb2[0], argb2[1], argb2[2], argb2[3]);
			stroke.setShader(new LinearGradient(xpre, ypre, x, y, colorPre, colorCur, Shader.TileMode.CLAMP));
			// Restores the caller's cap and join for the final piece, since the loop above may
			// have replaced them.
			stroke.setStrokeCap(cap);
			stroke.setStrokeJoin(join);
			p.moveTo(xpre, ypre);
			p.lineTo(x, y);
			canvas.drawPath(p, stroke);
			p.reset();
			stroke.setShader(null);
			// The next segment starts from the color this one ended with, so the stroke has no
			// visible step.
			colorPre = colorCur;
		} else {
			init();
		}
		xpre = x;
		ypre = y;
	}

	/**
	 * 点の移動距離に依存せず、一定間隔でグラデーションを変化させる。<br>
	 * メソッド使用時は（コンストラクタ）setGradientCount(new int[]{...}, new int[]{...})と引数をセットする。<br>
	 * あらかじめ移動量がわかっている場合に便利。<br>
	 * @param canvas : ownerのキャンバス<br>
	 * @param x : x座標<br>
	 * @param y : y座標<br>
	 * @param plot : 表示・非表示の選択。false=処理中断、true=処理続行<br>
	 * @param stroke : 線の太さ、色の指定<br>
	 * */
	public void drawCounting(Canvas canvas, float x, float y, boolean plot, Paint stroke) {
		if (plot) {
			Path p = new Path();
			for (int i=0; i<4; i++) {
				// Blends by counter/count[colorID]; when counter reaches the count the color
				// equals color1, and then the pair advances.
				argb2[i] = (int)((float)(argb1[i] - argb0[i]) * counter / count[colorID]) + argb0[i];
			}
			colorCur = Color.argb(argb2[0], argb2[1], argb2[2], argb2[3]);
			stroke.setShader(new LinearGradient(xpre, ypre, x, y, colorPre, colorCur, Shader.TileMode.CLAMP));
			p.moveTo(xpre, ypre);
			p.lineTo(x, y);
			canvas.drawPath(p, stroke);
			p.reset();
			stroke.setShader(null);
			colorPre = colorCur;
			if (counter >= count[colorID]) {
				counter = 0;
				colorPre = color0 = color1;
				colorID++;
				if (colorID >= colors.length - 1) {
					colorID = 0;
					colorPre = color0 = colors[colorID];
				}
				color1 = (colorID + 1) < colors.length ? colors[colorID + 1] : color0;
				argb(color0, argb0);
				argb(color1, argb1);
			}
		} else {
			init();
		}
		xpre = x;
		ypre = y;
		// Incremented even when plot is false, so the first plotted call after a reset starts at
		// 1.
		counter++;
	}
}
