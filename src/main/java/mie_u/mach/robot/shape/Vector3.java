package mie_u.mach.robot.shape;

/**
 * A point or direction in 3D space, with the operations Func3D needs.
 */
public class Vector3 {
	public double x;
	public double y;
	public double z;

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	// 値のコピー
	public void copy(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	// 差 (this - v)
	public Vector3 sub(Vector3 v) {
		return new Vector3(x - v.x, y - v.y, z - v.z);
	}

	// 外積 (this x v)
	public Vector3 Cross(Vector3 v) {
		// Argument order matters: a.Cross(b) is the negation of b.Cross(a). Neither operand is
		// changed.
		return new Vector3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	// 2点間の距離
	public double Distance(Vector3 v) {
		double dx = x - v.x, dy = y - v.y, dz = z - v.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// 単位ベクトル化 (長さ0ならそのまま)
	public void Normalize() {
		double d = Math.sqrt(x * x + y * y + z * z);
		// Dividing a zero vector would give 0/0, so every component would become NaN.
		if (d > 0) {
			x /= d;
			y /= d;
			z /= d;
		}
	}
}
