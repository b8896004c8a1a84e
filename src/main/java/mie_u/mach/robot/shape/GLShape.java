/*
 * Base drawable shape holding visibility flags, a 4x4 column-major model matrix (viewMat) and a
 * 16.16 fixed-point RGBA color; draw is empty here, so the shape's actual drawing is not defined
 * in this class. The transform methods edit viewMat in place: the "Before" variants post-multiply,
 * acting along the shape's local axes, and the "After" variants act in world space. Parcel support
 * writes and reads its fields in one fixed order. Static helpers wrap arrays in direct
 * native-order buffers, and two converters fill a float RGBA array from HSV or HLS values.
 */
package mie_u.mach.robot.shape;

import android.graphics.Color;
import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import mie_u.mach.robot.ogl.GLRenderer;

public class GLShape implements Parcelable {
	public boolean isVisible = true;		// Shape自体の表示, false: 隠す
	public boolean isEnabled = true;
	public float[] viewMat = new float[16];
	public int colorMode = GLSHAPE_COLOR_SHAPE;	// GLSHAPE_COLOR_XXXX
	/**
	 * Fixed-point components where 0x10000 means 1.0, so the default is opaque white.
	 */
	public int colorShape[] = { 0x10000, 0x10000, 0x10000, 0x10000 };	// R,G,B,A
	public boolean isTransparent = false;	// is Tranparent ?
	public GLRenderer renderer = null;
	public int id;
	public String name;

	public final static int GLSHAPE_COLOR_SHAPE = 0;
	public final static int GLSHAPE_COLOR_VERTEX = 1;
	public final static int GLSHAPE_COLOR_FACE = 2;
	public final static int GLSHAPE_COLOR_TEXTURE = 4;

	public void attachRenderer(GLRenderer _renderer) {
		renderer = _renderer;
	}

	public GLShape() {
		id = 0;
		init();
	}

	public void init() {
		Matrix.setIdentityM(viewMat, 0);
	}

	public void draw(GL10 gl, boolean isColor) {
	}

	// R, G, B, A : 固定小数点 (1.0 = 0x10000)
	public void setShapeColor4x(int _r, int _g, int _b, int _a) {
		colorShape[0] = _r;
		colorShape[1] = _g;
		colorShape[2] = _b;
		colorShape[3] = _a;
		// Only an alpha of exactly 1.0 counts as opaque; for example, 0x8000 (0.5) sets the flag.
		isTransparent = (_a != 0x10000);
	}

	public void setShapeColor4f(float _r, float _g, float _b, float _a) {
		// Converts to fixed point by scaling and truncating; for example, 0.5f becomes 32768
		// (0x8000).
		colorShape[0] = (int) (_r * 65536.0f);
		colorShape[1] = (int) (_g * 65536.0f);
		colorShape[2] = (int) (_b * 65536.0f);
		colorShape[3] = (int) (_a * 65536.0f);
		isTransparent = (_a != 1.0f);
	}

	public void setShapeColorRGBA(int _color) {
		// Each 0-255 channel is scaled to 0-1; for example, an alpha of 128 gives about 0.502,
		// which marks the shape transparent.
		setShapeColor4f(Color.red(_color) / 255.f,
				Color.green(_color) / 255.f, Color.blue(_color) / 255.f,
				Color.alpha(_color) / 255.f);
	}

	public void translateBefore(float _x, float _y, float _z) {
		// translateM post-multiplies, so the offset follows the shape's current rotation and
		// scale.
		Matrix.translateM(viewMat, 0, _x, _y, _z);
	}

	public void translateAfter(float _x, float _y, float _z) {
		// Adds straight into the translation column (elements 12-14), so the move is along world
		// axes whatever the rotation or scale.
		viewMat[12] += _x;
		viewMat[13] += _y;
		viewMat[14] += _z;
	}

	public void rotateBefore(float _x, float _y, float _z) {
		// The result is M·Rz·Ry·Rx, so vertices are turned about the local X axis first, then Y,
		// then Z.
		Matrix.rotateM(viewMat, 0, _z, 0, 0, 1);
		Matrix.rotateM(viewMat, 0, _y, 0, 1, 0);
		Matrix.rotateM(viewMat, 0, _x, 1, 0, 0);
	}

	// _x-axies, _y-axies, _z-axies : 度を指定
	public void rotateAfter(float _x, float _y, float _z) {
		// Slot 0 holds each new rotation, while slots 16 and 32 hold running products, so no
		// multiplyMM call writes into an operand. The result is Rz·Ry·Rx·viewMat: a world-axis
		// rotation that also swings the position around the world origin.
		float[] mtx = new float[48]; // 4x4 x3 work matrices
		Matrix.setRotateM(mtx, 0, _x, 1, 0, 0);
		Matrix.multiplyMM(mtx, 16, mtx, 0, viewMat, 0);
		Matrix.setRotateM(mtx, 0, _y, 0, 1, 0);
		Matrix.multiplyMM(mtx, 32, mtx, 0, mtx, 16);
		Matrix.setRotateM(mtx, 0, _z, 0, 0, 1);
		Matrix.multiplyMM(viewMat, 0, mtx, 0, mtx, 32);
	}

	// 原点基準で回転
	public void rotateAfterOwn(float _x, float _y, float _z) {
		float pos_x, pos_y, pos_z;
		pos_x = viewMat[12];
		pos_y = viewMat[13];
		pos_z = viewMat[14];
		// Clearing the translation makes the rotation pivot on the shape's own position, which is
		// restored afterwards.
		viewMat[12] = viewMat[13] = viewMat[14] = 0;
		rotateAfter(_x, _y, _z);
		viewMat[12] = pos_x;
		viewMat[13] = pos_y;
		viewMat[14] = pos_z;
	}

	// 各軸の列をスケール
	public void scale(float _x, float _y, float _z) {
		// Scales the first three columns, which is the same as post-multiplying by diag(x,y,z,1);
		// the translation column is untouched.
		for (int i = 0; i < 4; i++) {
			viewMat[i] *= _x;
			viewMat[i + 4] *= _y;
			viewMat[i + 8] *= _z;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel _p, int flags) {
		// This order must match readFromParcel exactly.
		_p.writeInt(this.isVisible ? 1 : 0);
		_p.writeInt(this.isEnabled ? 1 : 0);
		_p.writeFloatArray(viewMat);
		_p.writeInt(this.colorMode);
		_p.writeIntArray(this.colorShape);
		_p.writeInt(this.id);
		_p.writeString(this.name);
	}

	public void readFromParcel(Parcel _p) {
		this.isVisible = (_p.readInt() != 0);
		this.isEnabled = (_p.readInt() != 0);
		// Reads into the existing arrays, so their lengths must match what was written.
		_p.readFloatArray(viewMat);
		this.colorMode = _p.readInt();
		_p.readIntArray(this.colorShape);
		this.id = _p.readInt();
		this.name = _p.readString();
	}

	public static final Parcelable.Creator<GLShape> CREATOR = new Parcelable.Creator<GLShape>() {
		@Override
		public GLShape createFromParcel(Parcel _p) {
			return new GLShape(_p);
		}

		@Override
		public GLShape[] newArray(int _size) {
			return new GLShape[_size];
		}
	};

	/**
	 * The field initializers have already allocated viewMat and colorShape, and readFromParcel
	 * then overwrites them.
	 */
	private GLShape(Parcel _p) {
		readFromParcel(_p);
	}

	public final static FloatBuffer makeFloatBuffer(float[] _array) {
		// Four bytes per float, in native order as GL expects; the position is rewound so reads
		// start at element 0.
		ByteBuffer bb = ByteBuffer.allocateDirect(_array.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(_array);
		fb.position(0);
		return fb;
	}

	public final static IntBuffer makeIntBuffer(int[] _array) {
		ByteBuffer bb = ByteBuffer.allocateDirect(_array.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer ib = bb.asIntBuffer();
		ib.put(_array);
		ib.position(0);
		return ib;
	}

	public final static ShortBuffer makeShortBuffer(short[] _array) {
		ByteBuffer bb = ByteBuffer.allocateDirect(_array.length * 2);
		bb.order(ByteOrder.nativeOrder());
		ShortBuffer sb = bb.asShortBuffer();
		sb.put(_array);
		sb.position(0);
		return sb;
	}

	public final static ByteBuffer makeByteBuffer(byte[] _array) {
		ByteBuffer bb = ByteBuffer.allocateDirect(_array.length);
		bb.put(_array);
		bb.position(0);
		return bb;
	}

	// s,v,aは必ず0-1
	// R, G, B, A = 0-1.0
	// h:R->G (deg,360)
	public void hsva2rgba(float[] _rgba, float _h, float _s, float _v, float _a) {
		// Out-of-range input returns without touching _rgba; negative values are not checked.
		if (_s > 1 || _v > 1 || _a > 1)
			return; // parameter ERR

		float fHTemp = _h % 360;
		if (fHTemp < 0)
			fHTemp += 360.0f;
		// Picks a 60-degree sector 0-5 plus a fraction f; for example, h=90 gives sector 1 and
		// f=0.5, so with s=v=1 the result is (0.5, 1, 0).
		int nHTemp = (int) Math.floor(fHTemp / 60.0f);
		float f = fHTemp / 60.0f - nHTemp;
		float fBase1 = _v * (1.0f - _s);
		float fBase2 = _v * (1.0f - _s * f);
		float fBase3 = _v * (1.0f - (1.0f - f) * _s);

		_rgba[3] = _a;
		if (_s == 0) {	// モノクロ
			_rgba[0] = _rgba[1] = _rgba[2] = _v;
			return;
		} else {
			switch (nHTemp) {
			case 0:
				_rgba[0] = _v;
				_rgba[1] = fBase3;
				_rgba[2] = fBase1;
				break;
			case 1:
				_rgba[0] = fBase2;
				_rgba[1] = _v;
				_rgba[2] = fBase1;
				break;
			case 2:
				_rgba[0] = fBase1;
				_rgba[1] = _v;
				_rgba[2] = fBase3;
				break;
			case 3:
				_rgba[0] = fBase1;
				_rgba[1] = fBase2;
				_rgba[2] = _v;
				break;
			case 4:
				_rgba[0] = fBase3;
				_rgba[1] = fBase1;
				_rgba[2] = _v;
				break;
			case 5:
				_rgba[0] = _v;
				_rgba[1] = fBase1;
				_rgba[2] = fBase2;
				break;
			}
		}
	}

	// a, s, l = 0.0-1.0
	public void hlsa2rgba(float[] _rgba, float _h, float _l, float _s, float _a) {
		float q, p;

		// 0 <= SL,BLNESS <= 1
		if (_s < 0) {
			_s = 0;
		} else if (_s > 1) {
			_s = 1;
		}
		if (_l < 0) {
			_l = 0;
		} else if (_l > 1) {
			_l = 1;
		}
		// The hue wraps into 0-360; for example, -30 becomes 330.
		_h = _h % 360;
		if (_h < 0)
			_h += 360.0f;

		// q is the channel maximum and p the minimum; for example, l=0.5 and s=1 give p=0 and q=1.
		if (_l <= 0.5f) {
			p = _l * (1.0f - _s);
			q = 2.0f * _l - p;
		} else {
			q = (1.0f - _s) * _l + _s;
			p = 2.0f * _l - q;
		}

		if (_s == 0) {
			for (int i = 0; i < 3; i++) {
				_rgba[i] = _l;
				if (_rgba[i] > 1)
					_rgba[i] = 1;
			}
		} else {

			for (int i = 0; i < 3; i++) {
				// Offsets the hue by +120 for R, 0 for G and -120 for B. For example, with h=0, R
				// gets t=120, which yields q, while G (t=0) and B (t=240) yield p, giving pure
				// red.
				float t = (1 - i) * 120 + _h;
				t %= 360;
				if (t < 0)
					t += 360.0f;

				if (t < 60) {
					t = p + ((q - p) * t) / 60.0f;
				} else if (t < 180) {
					t = q;
				} else if (t < 240) {
					t = p + ((q - p) * (240.0f - t)) / 60.0f;
				} else {
					t = p;
				}

				_rgba[i] = t;
				if (_rgba[i] > 1)
					_rgba[i] = 1;
			}
		}
		_rgba[3] = _a;
	}
}
