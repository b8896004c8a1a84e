/*
 * Draws a list of GLShape objects through the GLSurfaceView callbacks, using one fixed light and
 * either an orthographic or a perspective projection that is set when the surface changes.
 * setTouchPos stores a touch point under this object's lock. The next onDrawFrame first draws
 * every shape in a color that encodes its id, reads back the touched pixel and stores the decoded
 * id in pickedid. It then clears the buffers and draws opaque shapes before transparent ones.
 * Rotation and translation requests change only the visible shape with the picked id. Settings and
 * shapes can be saved to and restored from a Bundle.
 */
package mie_u.mach.robot.ogl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import mie_u.mach.robot.shape.GLShape;

public class GLRenderer implements GLSurfaceView.Renderer {
	private static final String TAG = "GLRenderer";
	private final Context context;
	private GL10 gl;

	public float density;
	private int width;
	private int height;
	/**
	 * Half-height of the orthographic view; translateAfterView uses the same value, so a drag over
	 * the full view height moves a shape 2*DEFAULT_SCALE units.
	 */
	private final float DEFAULT_SCALE = 5.0f;
	private final float DEFAULT_ROT = 180.0f;
	private final float OBJ_FIRST_POSZ = 0;

	public ArrayList<GLShape> shapeList = new ArrayList<GLShape>();

	public boolean isLight = true;
	public boolean isOrth = true;

	public float[] lightAmbient = {0.2f, 0.2f, 0.2f, 1.0f};	//環境光
	public float[] lightDiffuse = {0.7f, 0.7f, 0.7f, 1.0f};	//拡散光
	public float[] lightSpecular = {0.5f, 0.5f, 0.5f, 0.5f};	//鏡面反射光
	/**
	 * With w = 0 the light is directional rather than a point source.
	 */
	public float[] lightPos = {-1.0f, 1.0f, 1.0f, 0.0f};		//光源位置
	/**
	 * -1 in both coordinates means no pick is pending; setTouchPos writes them and onDrawFrame
	 * reads and resets them, both while holding this object's lock.
	 */
	private int touchX = -1;
	private int touchY = -1;
	/**
	 * Kept across frames so that later drags keep acting on the same shape.
	 */
	public int pickedid = -1;

	public int m_nColorID;
	public double[] m_ColorRange=new double[2];
	public double m_ColorAlpha=1;
	
	//コンストラクタ
	public GLRenderer(Context context) {
		super();
		this.context = context;
		m_nColorID=0;
		m_ColorRange[0] = -1.0;
		m_ColorRange[1] = 1.0;
		m_ColorAlpha= 1.0;
	}

	public void addShape(GLShape sh) {
		sh.attachRenderer(this);
		// Ids equal list positions while shapes are only appended; pick2Render encodes these ids
		// as colors.
		sh.id = shapeList.size();
		shapeList.add(sh);
	}

	public void clearShape() {
		shapeList.clear();
		m_nColorID=0;
		m_ColorRange[0] = -1.0;
		m_ColorRange[1] = 1.0;
		m_ColorAlpha= 1.0;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		this.gl = gl;
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);					//透視の補正を指定
		gl.glClearColor( 1.0f, 1.0f, 1.0f, 1.0f );										//背景色
		gl.glShadeModel(GL10.GL_SMOOTH);												//グーローシェーディング
		gl.glEnable(GL10.GL_DEPTH_TEST);

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {				//画面のビューポートを設定
		this.gl = gl;
		this.width = width;
		this.height = height;

		gl.glViewport(0, 0, width, height);  										//ビューポートを設定
		final float ratio = (float) width / height;							//アスペクト比の設定
		// Projection stays selected through gluLookAt below, so the eye at z=10 is folded into the
		// projection matrix and survives the modelview identity loads in onDrawFrame and
		// pick2Render.
		gl.glMatrixMode(GL10.GL_PROJECTION);										////射影(透視投影)変換を設定
		gl.glLoadIdentity();														//行列を単位行列に変換

		if (isOrth) { //平行投影
			// Example: a 1080x1920 surface gives ratio 0.5625, so the view spans about ±2.81 units
			// across and ±5 up and down.
			gl.glOrthof(-ratio*DEFAULT_SCALE, ratio*DEFAULT_SCALE,
					-DEFAULT_SCALE, DEFAULT_SCALE, -100f, 100f);
		} else { //透視投影
			gl.glFrustumf(-ratio, ratio, -1, 1, 1, 50);
		}

		//視点、注視点、上方向
		GLU.gluLookAt(gl, 
				0f, 0f, 10f,	//視点
				0f, 0f, 0f,		//注視点
				0f, 1f, 0f		//上方向の現在位置を設定
				);

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		this.gl = gl;
		synchronized(this) {
			if(touchX >= 0 && touchY >= 0) {
				// The pick pass runs in the same frame before the visible draw, and the glClear
				// below wipes its id colors before they are shown; resetting to -1 makes each
				// touch picked once.
				pickedid = pick2Render(gl, touchX, touchY);
				touchY = -1;
				touchX = -1;
			}
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT |GL10.GL_DEPTH_BUFFER_BIT);

		gl.glShadeModel(GL10.GL_SMOOTH);													//シェーディング関連の初期設定
		gl.glEnable(GL10.GL_DITHER);										//dither 有効
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();													//現在の行列を保存

		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, 0);

		// setLight runs while modelview is identity, so the light direction is fixed relative to
		// the viewer and does not turn with the shapes.
		setLight();
		
		// Lighting is switched off here and switched back on before every shape when isLight is
		// set.
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glAlphaFunc( GL10.GL_GREATER, 0.5f );
		
		// Opaque shapes go first with depth writes on, so the transparent pass is depth-tested
		// against them.
		for(Iterator<GLShape> iter = shapeList.iterator(); iter.hasNext();) {
			if(isLight) gl.glEnable(GL10.GL_LIGHTING);
			GLShape sh = iter.next();
			if(!sh.isTransparent) {
				sh.draw(gl,true);
			}
		}
		
		// 透明な図形を描画
		gl.glDepthMask(false);
		// With depth writes off, transparent shapes are hidden by opaque ones but not by each
		// other; culling is off so their back faces show too.
		gl.glDisable(GL10.GL_CULL_FACE);
		for(Iterator<GLShape> iter = shapeList.iterator(); iter.hasNext();) {
			if(isLight) gl.glEnable(GL10.GL_LIGHTING);
			GLShape sh = iter.next();
			if(sh.isTransparent) {
				sh.draw(gl,true);
			}
		}

		// Needed before the next frame, because glClear of the depth buffer is also blocked while
		// the depth mask is false.
		gl.glDepthMask(true);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		
		gl.glPopMatrix(); //行列を戻す
	}

	public void setLight() {
		gl.glPushMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glEnable(GL10.GL_LIGHTING);				//光源を有効にする
		gl.glEnable(GL10.GL_LIGHT0);					//０番光源を有効にする
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);	//環境光
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);	//拡散光
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);//鏡面反射光
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPos, 0);		//光源位置
		gl.glPopMatrix();
	}

	public void rotateAfterView(float dx, float dy, float dz) {
		// Pixels become degrees: a drag over the full view height turns 2*DEFAULT_ROT = 360
		// degrees, so 96 pixels on a 1920-pixel-high view gives 18 degrees.
		dx *= DEFAULT_ROT*2 / height;
		dy *= DEFAULT_ROT*2 / height;
		dz *= DEFAULT_ROT*2 / height;
		rotateAfter(dx, dy, dz);
	}

	public void rotateAfter(float dx, float dy, float dz) {
		for(Iterator<GLShape> iter = shapeList.iterator(); iter.hasNext();) {
			GLShape sh = iter.next();
			if(sh.isVisible) {
				// Only the visible shape whose id matches the last pick changes; translateAfter
				// uses the same filter.
				if(sh.id == pickedid)
					sh.rotateAfterOwn(dx, dy, dz);
			}
		}
	}

	public void translateAfterView(float dx, float dy, float dz) {
		// At 10/height units per pixel a drag covers the same distance as the orthographic view
		// does, so in that projection the shape follows the finger.
		dx *= DEFAULT_SCALE*2 / height;
		dy *= DEFAULT_SCALE*2 / height;
		dz *= DEFAULT_SCALE*2 / height;
		translateAfter(dx, dy, dz);
	}

	public void translateAfter(float dx, float dy, float dz) {
		for(Iterator<GLShape> iter = shapeList.iterator(); iter.hasNext();) {
			GLShape sh = iter.next();
			if(sh.isVisible) {
				if(sh.id == pickedid)
					sh.translateAfter(dx, dy, dz);
			}
		}
	}


	//initialization of rotation etc.
	public void init() {
		for(Iterator<GLShape> iter = shapeList.iterator(); iter.hasNext();) {
			GLShape sh = iter.next();
			if(sh.isVisible) {
				sh.init();
			}
		}
	}

	//図形をID色で描画し、座標の色からIDを取得
	private int pick2Render(GL10 gl, int x, int y) {
		int pickedid = -1;
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT |GL10.GL_DEPTH_BUFFER_BIT);								//バッファをクリア
		
		// Flat shading with lighting, blending, fog and texturing off keeps each shape's pixels at
		// its exact id color so the read-back can be decoded.
		gl.glShadeModel(GL10.GL_FLAT);										//フラットシェーディング
		gl.glDisable(GL10.GL_LIGHTING);										//照明無効
		gl.glDisable(GL10.GL_BLEND);										//ブレンド無効
		gl.glDisable(GL10.GL_ALPHA);
		gl.glDisable(GL10.GL_FOG);											//フォグ無効
		gl.glDisable(GL10.GL_TEXTURE_2D);									//テクスチャ無効

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix(); //現在の行列を保存
		
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, 0);
		
		int[] rgba= new int[4];
		for(Iterator<GLShape> iter = shapeList.iterator(); iter.hasNext();) {
			GLShape sh = iter.next();
			convId2RGBA(rgba, sh.id);
			// glColor4x takes 16.16 fixed point, so 0x10000 is full alpha.
			gl.glColor4x(rgba[0] , rgba[1],  rgba[2],  rgba[3]);	//const set color etc.
			// Every shape is drawn here, transparent ones included, with false as the second
			// argument where the visible passes pass true.
			sh.draw(gl,false);
		}
		
		byte[] rgbaB = new byte[4];

		ByteBuffer colorBuffer = ByteBuffer.allocateDirect(rgbaB.length);
		//ピクセルの値を読み取る
		if(x>=0&&y>=0) {
			// GL window coordinates start at the bottom-left, while touch y starts at the top, so
			// y is flipped: touch row y is GL row height-1-y.
			gl.glReadPixels(x, height-1-y,
				1, 1, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, colorBuffer);
			
			// Rewinds so get reads the four bytes from the start of the buffer.
			colorBuffer.position(0);
			colorBuffer.get(rgbaB);
			pickedid= convRGBA2Id(x, y, rgbaB);
		}
		gl.glPopMatrix(); //現在の行列を戻す
		return pickedid;
	}

	//座標を設定
	public synchronized void setTouchPos(int x, int y) {
		this.touchX = x;
		this.touchY = y;
	}
	
	//IDを色情報に変換 RGBA
	private void convId2RGBA(int[] rgba, int id) {
		// Adding one keeps id 0 from becoming all-zero channels. Each channel carries 4 bits of
		// id+1 in bits 12-15 of a 16.16 value, steps of 1/16 that land in the top nibble of the
		// 8-bit pixel; the 0x3ff offset keeps rounding inside that step. Only 12 bits are encoded,
		// so ids 0 to 4094 stay distinct. Example: id 0 gives blue 0x13ff, about 0.078, read back
		// near 0x14, top nibble 1.
		int curid = id+1;
		//赤
		rgba[0] = ((curid & 0xf00) << 4) |(0x3ff); 
		//緑
		rgba[1] = ((curid & 0xf0) << 8) |(0x3ff);
		//青
		rgba[2] = ((curid & 0xf) << 12) |(0x3ff);
		//アルファ
		rgba[3] = 0x10000;
	}

	//色情報をIDに変換
	private int convRGBA2Id(int x, int y, byte[] rgba) {
		// Reassembles the top nibble of each channel into 12 bits: red 0x04, green 0x04, blue 0x14
		// give 1, so id 0.
		int b_id = (0xf0&rgba[0]) << 4 | (0xf0&rgba[1])|((0xf0&rgba[2])>>4);
		//ID選択
		int id = b_id-1;
		return id;
	}

	//状態を保存
	public void saveInstanceState(Bundle save) {
		save.putBoolean("isLight", isLight);
		save.putBoolean("isOrth", isOrth);
		save.putFloatArray("lightAmbient", lightAmbient);
		save.putFloatArray("lightDiffuse", lightDiffuse);
		save.putFloatArray("lightSpecular", lightSpecular);
		save.putFloatArray("lightPos", lightPos);

		int n = shapeList.size();
		save.putInt("ShapeCount", n);
		for(int i = 0; i < n; i++) {
			GLShape sh = shapeList.get(i);
			// Each shape goes under its own "Shape"+index key, with the count under ShapeCount, so
			// restore rebuilds the list in the same order.
			save.putParcelable("Shape"+i, sh);
		}
	}
	
	//状態を復元
	public void restoreInstanceState(Bundle saved) {
		isLight = saved.getBoolean("isLight");
		isOrth = saved.getBoolean("isOrth");
		lightAmbient = saved.getFloatArray("lightAmbient");
		lightDiffuse = saved.getFloatArray("lightDiffuse");
		lightSpecular = saved.getFloatArray("lightSpecular");
		lightPos = saved.getFloatArray("lightPos");

		shapeList.clear();
		int n = saved.getInt("ShapeCount");
		for(int i = 0; i < n; i++) {
			GLShape sh = (GLShape)saved.getParcelable("Shape"+i);
			// Restored shapes are attached to this renderer as addShape does.
			sh.attachRenderer(this);
			shapeList.add(sh);
		}
	}


}
