/*
 * A GLSurfaceView that owns a GLRenderer, redraws only when asked, and turns touch input into
 * picking, rotation and translation of the picked shape. A down event hands its position to the
 * renderer for picking on the next frame. One-finger drags rotate that shape, while a second
 * finger or a long press switches drags to translation until the finger lifts. A double tap resets
 * the shapes, trackball motion rotates, and Bundle state is passed through to the renderer.
 */
package mie_u.mach.robot.ogl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GLTouchView extends GLSurfaceView implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	private static final String TAG = "GLTouchView";

	public GLRenderer renderer;
	/**
	 * Trackball motion is passed to rotateAfter multiplied by this, without the height scaling
	 * that touch drags get.
	 */
	private final float TRACKBALL_SCALE_FACTOR = 36.0f;

	private GestureDetector gesDetect;

	private float preX;
	private float preY;
	/**
	 * Set by a second finger or a long press, cleared by ACTION_UP.
	 */
	private boolean isMove = false;

	public GLTouchView(Context context) {
		super(context);
		init(context);
	}

	public GLTouchView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public void init(Context context) {
		renderer = new GLRenderer(context);
		setRenderer(renderer);
		// Frames are drawn only after requestRender, which each handler below calls after a
		// change; GLSurfaceView requires setRenderer before this call.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		gesDetect = new GestureDetector(context, this);
	}

	//軌跡球の実装
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		float dx = event.getX();
		float dy = event.getY();
		renderer.rotateAfter(dy*TRACKBALL_SCALE_FACTOR, dx*TRACKBALL_SCALE_FACTOR, 0);
		requestRender();
		return true;
	}

	//タッチ操作の処理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A double tap is consumed here, so preX and preY are not updated for it.
		if (gesDetect.onTouchEvent(event)) return true;

		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action & MotionEvent.ACTION_MASK) {
		// Falls through so a second finger also requests a new pick; getX and getY give the first
		// pointer's position.
		case MotionEvent.ACTION_POINTER_DOWN:
			isMove = true;
		case MotionEvent.ACTION_DOWN:
			renderer.setTouchPos((int)x, (int)y);
			requestRender();
			break;
		case MotionEvent.ACTION_MOVE: {
			// Deltas are per event, since preX and preY are updated at the end of each event not
			// taken by the gesture detector.
			float dx = (x - preX);
			float dy = (y - preY);
			if(isMove) {
				// Screen y grows downward while GL y grows upward, hence -dy.
				renderer.translateAfterView(dx, -dy, 0);
			} else {
				// Swapped on purpose: a vertical drag feeds the first rotation axis, a horizontal
				// one the second.
				renderer.rotateAfterView(dy, dx, 0);
			}
			requestRender();
			break;
		}
		case MotionEvent.ACTION_UP:
			isMove = false;
		default:
			break;
		}
		preX = x;
		preY = y;
		return true;
	}
	//回転、移動をもとに戻す
	public void init() {
		renderer.init();
		requestRender();
	}
	
	//状態を保存
	public void saveInstanceState(Bundle save) {
		renderer.saveInstanceState(save);
	}

	//状態を復元
	public void restoreInstanceState(Bundle saved) {
		renderer.restoreInstanceState(saved);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent event) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent event) {
		// A drag that follows a long press translates instead of rotating.
		isMove = true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		init();
		return true;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}
}
