package mie_u.mach.robot.paramcurve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of the plot data: x, y and the pen state n (0 starts a stroke, n > 0 draws with pen
 * n, n < 0 draws a gradient line).
 */
public class PlotPoint implements Parcelable {
	public float x;
	public float y;
	public int n;

	public PlotPoint(float x, float y, int n) {
		this.x = x;
		this.y = y;
		this.n = n;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order x, y, n; createFromParcel must read in this same order.
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeInt(n);
	}

	public static final Parcelable.Creator<PlotPoint> CREATOR = new Parcelable.Creator<PlotPoint>() {
		@Override
		public PlotPoint createFromParcel(Parcel src) {
			// Java evaluates arguments left to right, so the three reads take x, y and n in the
			// order writeToParcel wrote them.
			return new PlotPoint(src.readFloat(), src.readFloat(), src.readInt());
		}

		@Override
		public PlotPoint[] newArray(int size) {
			return new PlotPoint[size];
		}
	};
}
