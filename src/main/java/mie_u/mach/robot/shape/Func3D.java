/*
 * Builds renderable meshes from a user expression, either a curve sampled over t, a surface
 * sampled over an s×t grid, or the zero iso-surface of f(x,y,z) found by a marching-cells pass
 * over a sampled grid. Each builder evaluates the shared Expression, collects points, index
 * triples and optional hue colours in m_pVerts, m_pFaces and m_pColor, then flattens them into
 * float and short arrays and direct buffers. Those lists are cleared once the buffers exist, so
 * the arrays and buffers are the only mesh state left for draw and for parcelling. The iso-surface
 * path refines each edge crossing with a Brent root search that re-evaluates the expression
 * through ImplicitFunc. That search reads m_dVers, m_nVerID, m_nFuncID and m_dIsoVal, which must
 * be set before it runs.
 */
package mie_u.mach.robot.shape;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import mie_u.mach.robot.expression.Expression;

public class Func3D extends GLShape{
	/**
	 * Distance under which two points count as the same vertex; also snaps edge fractions near 0
	 * or ±1.
	 */
	private final static double ISO_EPS = 0.00001;
	/**
	 * Tolerance passed to Brent for the root position along a cell edge.
	 */
	private final static double ISO_INTEPS = 0.001;
	/**
	 * Evaluation cap passed to Brent; the two endpoint samples count toward it, so at most 8 new
	 * evaluations are made.
	 */
	private final static int ISO_MAXLOOP = 10;
	
	private final static String TAG = "Func3D";
	/**
	 * Grid samples smaller than this in magnitude are forced to exactly 0.0 before contouring.
	 */
	private final static double EXPR_EPS = 0.0000000001;

	private Expression m_3DFunc;
	private int m_nFuncID;
	
	private ArrayList<Vector3> m_pVerts = new ArrayList<Vector3>();
	private ArrayList<Integer> m_pFaces = new ArrayList<Integer>();
	/**
	 * Maps each vertex to the vertex whose normal it shares; only an identity map is built before
	 * normals are computed.
	 */
	private int[] m_pSameVert;
	/**
	 * Per-vertex unit normals, one per entry of m_pVerts, built by MakeVertNormal.
	 */
	private Vector3[] m_pVNorms;
	/**
	 * Per axis (x, y, z): minimum, maximum and grid step of the iso-surface sampling; ScaleVerts
	 * uses it to turn grid units into coordinates.
	 */
	private double[][] m_dParam = new double[3][3];
	/**
	 * Level the iso-surface is extracted at; CreateImplicit always passes 0.
	 */
	private double m_dIsoVal;
	
	private ArrayList<Vector3> m_pColor = new ArrayList<Vector3>();
	private int m_nColorID;
	/**
	 * Clamp range for the value that picks the hue; its span maps onto 0..360 degrees.
	 */
	private double[] m_ColorRange = new double[2];
	/**
	 * Hue shift in degrees added before wrapping modulo 360.
	 */
	private double m_ColorHOfs;
	private double m_ColorAlpha = 1.0;
	
	/**
	 * Primitive used by draw: GL_TRIANGLES for surfaces, GL_LINE_STRIP after Create3DLine.
	 */
	private int m_glMode = GL10.GL_TRIANGLES;
	private float m_lineWidth = 1.0f;

	/**
	 * Axis (0 x, 1 y, 2 z) that ImplicitFunc varies; set per edge by CalcIntersection.
	 */
	private int m_nVerID;
	/**
	 * Coordinates of the current edge's start corner; ImplicitFunc overwrites only the m_nVerID
	 * component.
	 */
	private double m_dVers[] = new double[3];
	
	/**
	 * Number of cell edges CalcEdgeValues marked as crossed; bounds the scan in GeneratePolygons.
	 */
	private int m_nValidEdges;
	/**
	 * Sample values at the 8 corners of the current cell, indexed with bit 0 = +x, bit 1 = +y, bit
	 * 2 = +z.
	 */
	private double m_Cube[] = new double[8];
	/**
	 * Per-edge crossing state for the current cell, rebuilt by CalcEdgeValues for every cell.
	 */
	private CUR_CELL_EDGES[] m_CurEdges = new CUR_CELL_EDGES[12];
	
	float vertices[];
	float colors[];
	float normals[];
	short indices[];

	private FloatBuffer mVertexBuffer;
	private FloatBuffer mColorBuffer;
	private FloatBuffer mNormalBuffer;
	private ShortBuffer mIndexBuffer;
	
	/**
	 * True only after a builder has filled the GL buffers; draw and writeToParcel check it.
	 */
	private boolean m_isMade = false;
	
	/**
	 * Row i describes cube edge i: its two corner indices (same bit order as m_Cube), three edges
	 * to move to when the value rises along the edge, three when it falls, a preCalc edge or -1,
	 * the unit offset of its first corner, and the axis it runs along. For example, edge 0 joins
	 * corners 0 and 1 along x from (0,0,0), and edge 4 joins corners 0 and 4 along z.
	 */
	private final EDGE_ENTRY s_EdgeTable[] = new EDGE_ENTRY[]{
		new EDGE_ENTRY(0, 1, 2, 3, 1, 5, 8,  4,  3,  0, 0, 0, 0),
		new EDGE_ENTRY(1, 3, 0, 2, 3, 7, 9,  5, -1,  1, 0, 0, 1),
		new EDGE_ENTRY(0, 2, 4, 10, 6, 3, 1, 0, -1,  0, 0, 0, 1),
		new EDGE_ENTRY(2, 3, 6, 11, 7, 1, 0, 2, -1,  0, 1, 0, 0),
		new EDGE_ENTRY(0, 4, 0,  5, 8, 10, 6, 2,  6,  0, 0, 0, 2),
		new EDGE_ENTRY(1, 5, 1,  7, 9, 8, 4,  0,  7,  1, 0, 0, 2),
		new EDGE_ENTRY(2, 6, 2,  4, 10, 11, 7, 3, -1,  0, 1, 0, 2),
		new EDGE_ENTRY(3, 7, 3,  6, 11,  9, 5,  1, -1,  1, 1, 0, 2),
		new EDGE_ENTRY(4, 5, 4,  0, 5,  9, 11, 10, 11,  0, 0, 1, 0),
		new EDGE_ENTRY(5, 7, 5,  1, 7, 11, 10,  8, -1,  1, 0, 1, 1),
		new EDGE_ENTRY(4, 6, 8,  9, 11, 6, 2, 4, -1,  0, 0, 1, 1),
		new EDGE_ENTRY(6, 7, 10, 8, 9, 7, 3, 6, -1,  0, 1, 1, 0)};
	
	/**
	 * val is the crossing fraction along the edge (-1 if none), valid is 0 for no crossing, 1 for
	 * an available crossing and 2 while in the chain being traced, nextEdges holds the edges to
	 * continue to.
	 */
	private class CUR_CELL_EDGES{
		public double val;
		public int valid;
		public int[] nextEdges = new int[3];
	};
	
	/**
	 * Immutable description of one cube edge; the constructor stores the first triple in
	 * lrEdges[0] and the second triple in lrEdges[1].
	 */
	private class EDGE_ENTRY{
		public int[] verts = new int[2];
		public int[][] lrEdges = new int[2][3];
		public int preCalc;
		public double[] ofsVert = new double[3];
		public int incVertID;
		
		public EDGE_ENTRY(int verts0, int verts1,
				int rightEdges0, int rightEdges1, int rightEdges2,
				int leftEdges0, int leftEdges1, int leftEdges2,
				int preCalc,
				double ofsVert0, double ofsVert1, double ofsVert2, int incVertID){
			verts[0] = verts0;
			verts[1] = verts1;
			lrEdges[0][0] = rightEdges0;
			lrEdges[0][1] = rightEdges1;
			lrEdges[0][2] = rightEdges2;
			lrEdges[1][0] = leftEdges0;
			lrEdges[1][1] = leftEdges1;
			lrEdges[1][2] = leftEdges2;
			this.preCalc = preCalc;
			ofsVert[0] = ofsVert0;
			ofsVert[1] = ofsVert1;
			ofsVert[2] = ofsVert2;
			this.incVertID = incVertID;
		}
	};

	/**
	 * Drops the built mesh and colour settings; m_nColorID = 0 makes AddColor add nothing until
	 * setColorID is called again.
	 */
	public void Clear(){
		init();
		
		m_isMade = false;
		m_glMode = GL10.GL_TRIANGLES;
		m_lineWidth = 1.0f;
		
		m_nColorID = 0;
		m_ColorRange[0] = -1.0;
		m_ColorRange[1] = 1.0;
		m_ColorHOfs = 0.0;

		mVertexBuffer = null;
		mNormalBuffer = null;
		mColorBuffer = null;
		mIndexBuffer = null;
		vertices = null;
		normals = null;
		colors = null;
		indices = null;
	}
	
	/**
	 * The twelve edge-state slots are allocated once and reused for every cell.
	 */
	public Func3D() {
		this.m_isMade = false;
		this.m_glMode = GL10.GL_TRIANGLES;
		this.m_lineWidth = 1.0f;
		
		for(int i = 0; i < m_CurEdges.length; i++){
			m_CurEdges[i] = new CUR_CELL_EDGES();
		}
		
		init();
	}
	
	/**
	 * Maps a variable letter to its slot, case-insensitive: 'a' or 'A' gives 0 and 't' gives 19.
	 */
	private int VAR(int m){
		return (m >= 'a') ? m - 'a' : m - 'A';
	}
	
	/**
	 * Turns a segment count into a step; for example, range 0..2 with nSize 4 gives step 0.5 and 5
	 * samples.
	 */
	public boolean CreateParametricLine(Expression exp, int nFuncID, double[] dParam, int nSize){
		double[] dParm = new double[]{dParam[0], dParam[1], (dParam[1] - dParam[0])/nSize};
		return CreateParametricLine(exp, nFuncID, dParm);
	}

	/**
	 * dParam is {start, end, step}; samples t from start to end and joins the points into a line
	 * strip coloured by t.
	 */
	public boolean CreateParametricLine(Expression exp, int nFuncID, double[] dParam){
		int t, nT = 0;
		double d, dT = dParam[1] - dParam[0];
		Vector3 vert;
		
		// A zero step yields a single sample at the end value; otherwise the count is rounded, so
		// range 1 with step 0.3 gives 3 steps.
		if(dParam[2] == 0) nT = 0;
		else nT = (int)((dT / dParam[2]) + 0.5);

		m_3DFunc = exp;

		m_pVerts.clear();
		m_pFaces.clear();
		m_pColor.clear();
		
		// The last sample is placed exactly at the end value, so accumulated step error cannot
		// leave the curve short.
		for(t = 0; t <= nT; t++){
			if(t < nT)
				d = dParam[0] + dParam[2] * t;
			else // to avoid the calculation errors
				d = dParam[1];
			m_3DFunc.SetVar(VAR('t'), d);
			m_3DFunc.EvalUserFunc(nFuncID, 0, 0);
			vert = new Vector3(m_3DFunc.GetVar(VAR('x')), m_3DFunc.GetVar(VAR('y')), m_3DFunc.GetVar(VAR('z')));
			// The strip index is simply the running vertex index, so the line follows sampling
			// order.
			m_pFaces.add(new Integer(m_pVerts.size()));
			AddVertAndColor(vert, 0, d, true); // line Color
		}
		
		m_isMade = Create3DLine();
		return m_isMade;
	}
	
	/**
	 * Converts per-parameter segment counts into steps, as in the line builder, then builds the
	 * surface.
	 */
	public boolean CreateParametricSurface(Expression exp, int nFuncID, double[][] dParam, int[] nSize, boolean[] bPeriodic){
		double[][] dParm = new double[][]{
				{dParam[0][0], dParam[0][1], (dParam[0][1] - dParam[0][0])/nSize[0]},
				{dParam[1][0], dParam[1][1], (dParam[1][1] - dParam[1][0])/nSize[1]}};
		m_isMade = CreateParametricSurface(exp, nFuncID, dParm, bPeriodic); 
		return m_isMade;
	}

	/**
	 * dParam[0] and dParam[1] are {start, end, step} for s and t; bPeriodic[k] makes the last row
	 * or column of cells join back to the first instead of to the extra end sample.
	 */
	public boolean CreateParametricSurface(Expression exp, int nFuncID, double[][] dParam, boolean[] bPeriodic){
		int s, t;
		int index[] = new int[4];
		double dS, dT, Sval, Tval;
		int s0, t0, nS = 0, nT = 0;

		Vector3 vert;
		
		dS = dParam[0][1] - dParam[0][0];
		dT = dParam[1][1] - dParam[1][0];
		// Step counts are rounded to the nearest integer; a zero step means no cells along that
		// parameter.
		if(dParam[0][2] == 0) nS = 0;
		else nS = (int)((dS / dParam[0][2]) + 0.5);
		if(dParam[1][2] == 0) nT = 0;
		else nT = (int)((dT / dParam[1][2]) + 0.5);

		m_3DFunc = exp;

		m_pVerts.clear();
		m_pFaces.clear();
		m_pColor.clear();
		
		// Vertices are stored row by row with s fastest, so sample (s, t) sits at index (nS + 1) *
		// t + s.
		for(t = 0; t <= nT; t++){
			if(t < nT)
				Tval = dParam[1][0] + dParam[1][2] * t;
			else // to avoid the calculation errors
				Tval = dParam[1][1];
			for(s = 0; s <= nS; s++){
				if(s < nS)
					Sval = dParam[0][0] + dParam[0][2] * s;
				else // to avoid the calculation errors
					Sval = dParam[0][1];
				m_3DFunc.SetVar(VAR('s'), Sval);
				m_3DFunc.SetVar(VAR('t'), Tval);
				m_3DFunc.EvalUserFunc(nFuncID, 0, 0);
				vert = new Vector3(m_3DFunc.GetVar(VAR('x')), m_3DFunc.GetVar(VAR('y')), m_3DFunc.GetVar(VAR('z')));
				AddVertAndColor(vert, Sval, Tval, true);
			}
		}

		// With nT = 4 and t periodic, the cells at t = 3 connect to row 0, and row 4 is sampled
		// but not used by any patch.
		for(t = 0; t < nT; t++){
			if(bPeriodic[1]){
				t0 = (t + 1) % nT; // wrap around for a periodic parameter
			}
			else t0 = t + 1;
			
			for(s = 0; s < nS; s++){
				if(bPeriodic[0]){
					s0 = (s + 1) % nS; // wrap around for a periodic parameter
				}
				else s0 = s + 1;
				// Corners go round the cell in the order (s,t), (s,t+1), (s+1,t+1), (s+1,t), which
				// fixes the triangle winding and hence the normal side.
				index[0] = (nS + 1) * t + s;
				index[1] = (nS + 1) * t0 + s;
				index[2] = (nS + 1) * t0 + s0;
				index[3] = (nS + 1) * t + s0;
				CreatePatch(index);
			}
		}

		// If every patch collapsed there are no faces and nothing is built.
		if(m_pFaces.size() != 0) m_isMade = CreateShape();
		else m_isMade = false;
		return m_isMade;
	}
	
	/**
	 * dParam[i] is {min, max} for x, y, z, and nDiv[i] the cell count per axis; the expression
	 * must set f, whose zero set becomes the surface.
	 */
	public boolean CreateImplicit(Expression exp, int nFuncID, double[][] dParam, int[] nDiv){
		int x, y, z, i, p;
		double[] dCorner = new double[3];
		double[] d = new double[3];
		int[] nSize = new int[3];
		
		double []pData;
		
		m_3DFunc = exp;
		m_nFuncID = nFuncID;

		m_pVerts.clear();
		m_pFaces.clear();
		m_pColor.clear();

		// Rejects zero or negative division counts and empty ranges before any allocation.
		for(i = 0; i < 3; i++){
			if(nDiv[i] <= 0) return false;
			d[i] = (dParam[i][1] - dParam[i][0]) / nDiv[i];
			if(d[i] == 0.0) return false;
			nSize[i] = nDiv[i] + 1;
		}

		// samples are stored in z, x, y order
		pData = new double[nSize[0] * nSize[1] * nSize[2]];
		// Flat index is (z * nSize[0] + x) * nSize[1] + y, the layout CalcEdgeValues relies on.
		for(p = 0, z = 0; z < nSize[2]; z++){
			dCorner[2] = dParam[2][0] + d[2] * z;
			for(x = 0; x < nSize[0]; x++){
				dCorner[0] = dParam[0][0] + d[0] * x;
				for(y = 0; y < nSize[1]; y++){
					dCorner[1] = dParam[1][0] + d[1] * y;
					m_3DFunc.SetVar(VAR('y'), dCorner[1]);
					m_3DFunc.SetVar(VAR('x'), dCorner[0]);
					m_3DFunc.SetVar(VAR('z'), dCorner[2]);
					m_3DFunc.EvalUserFunc(nFuncID, 0, 0);
					pData[p] = m_3DFunc.GetVar(VAR('f'));
					// Near-zero samples become exact zeros so a point lying on the surface is
					// handled by the corner case in CalcIntersection.
					if(Math.abs(pData[p]) < EXPR_EPS) pData[p] = 0.0;
					p++;
				}
			}
		}
		
		m_isMade = CreateIsoSurface(pData, dParam, nSize, 0);
		return m_isMade;
	}

	/**
	 * Walks every cell, finds edge crossings and emits triangles in grid units, then scales them
	 * to real coordinates; fails on an axis with fewer than 2 samples, an empty range, or no
	 * triangles.
	 */
	private boolean CreateIsoSurface(double[] pValZXY, double[][] dParam, int[] nSize, double dVal){
		int x, y, z, i;
		double[] dCorner = new double[3];
		m_dIsoVal = dVal;
		
		for(i = 0; i < 3; i++){
			if(nSize[i] <= 1) return false;
			m_dParam[i][0] = dParam[i][0];
			m_dParam[i][1] = dParam[i][1];
			// Step equals the spacing used for sampling: range 4 with 5 samples gives 1.0.
			m_dParam[i][2] = (dParam[i][1] - dParam[i][0]) / (nSize[i] - 1);
			if(m_dParam[i][2] == 0.0) return false;
		}
		
		for(z = 0; z < nSize[2] - 1; z++){
			dCorner[2] = m_dParam[2][0] + m_dParam[2][2] * z;
			for(x = 0; x < nSize[0] - 1; x++){
				dCorner[0] = m_dParam[0][0] + m_dParam[0][2] * x;
				for(y = 0; y < nSize[1] - 1; y++){
					dCorner[1] = m_dParam[1][0] + m_dParam[1][2] * y;
					// Cells with no crossed edge are skipped without tracing.
					if(CalcEdgeValues(pValZXY, x, y, z, dCorner, nSize)){
						if(!GeneratePolygons(x, y, z))return false;
					}
				}
			}
		}
		
		// A grid that never crosses the iso level yields no surface and returns false.
		if(m_pFaces.size() == 0 || m_pVerts.size() == 0)return false;
		
		// Must run before CreateShape: vertices are in grid units until here, and colours are
		// computed from the scaled positions.
		ScaleVerts();
		
		return CreateShape();
	}

	/**
	 * Returns the index of an existing vertex within ISO_EPS of the point, else appends a new one.
	 * Only the tail of the list is searched, stopping after the first vertex more than 2 grid
	 * units in z below the last one; since cells are walked z-outermost, neighbouring cells reuse
	 * shared edge points.
	 */
	private int CreateVertex(double vx, double vy, double vz){
		int i, nVertex;
		Vector3 v;
		double firstz, currentz;
		
		nVertex = m_pVerts.size();

		if(nVertex > 0) {
			firstz = m_pVerts.get(nVertex - 1).z;
			currentz = firstz;

			for(i = nVertex - 1; i >= 0 && firstz - currentz <= 2 ; i--) {
				v = m_pVerts.get(i);
				currentz = v.z;

				if(Math.abs(vz - v.z) < ISO_EPS && Math.abs(vx - v.x) < ISO_EPS && Math.abs(vy - v.y) < ISO_EPS) return i;
			}
		}
		
		// Colour is not added here, because ScaleVerts adds one colour per vertex after scaling.
		AddVertAndColor(new Vector3(vx, vy, vz), 0, 0, false);
		
		return m_pVerts.size() - 1;
	}

	/**
	 * Emits one or two triangles from a grid quad, removing corners that coincide with the one
	 * before them (round the cycle), so a collapsed edge at a pole yields a single triangle.
	 */
	private void CreatePatch(int index[]){
		int i, j, n;
		int idx[] = new int[4];

		// skip vertices that coincide with the previous one
		for(n = 0, i = 0, j = 3; i < 4; j = i++){
			// For i = 0 the previous corner is index[3], so the quad is treated as a closed cycle.
			if(m_pVerts.get(index[i]).Distance(m_pVerts.get(index[j])) >= ISO_EPS){
				idx[n++] = index[i];
			}
		}
		
		// Two or fewer distinct corners make no area, so nothing is emitted.
		if(n < 3) return;
		
		m_pFaces.add(new Integer(idx[0]));
		m_pFaces.add(new Integer(idx[1]));
		m_pFaces.add(new Integer(idx[2]));
	
		// A full quad is split along its 0–2 diagonal, keeping both triangles in the same winding.
		if(n == 4){
			m_pFaces.add(new Integer(idx[0]));
			m_pFaces.add(new Integer(idx[2]));
			m_pFaces.add(new Integer(idx[3]));
		}
	}
	
	private void CreateTriangle(int index0, int index1, int index2){
		m_pFaces.add(new Integer(index0));
		m_pFaces.add(new Integer(index1));
		m_pFaces.add(new Integer(index2));
	}
	
	/**
	 * Gives the crossing point of an edge in the unit cell: the edge's axis takes the stored
	 * fraction and the other two take the corner offsets, for example edge 5 gives (1, 0, val).
	 * Results go back through one-element arrays.
	 */
	private void GetCoords(int edge, double[] vx, double[] vy, double[] vz){

		double val = m_CurEdges[edge].val;
		
		switch(edge){
		case 0:
			vx[0] = val;
			vy[0] = 0;
			vz[0] = 0;
			break;
		case 1:
			vx[0] = 1;
			vy[0] = val;
			vz[0] = 0;
			break;
		case 2:
			vx[0] = 0;
			vy[0] = val;
			vz[0] = 0;
			break;
		case 3:
			vx[0] = val;
			vy[0] = 1;
			vz[0] = 0;
			break;
		case 4:
			vx[0] = 0;
			vy[0] = 0;
			vz[0] = val;
			break;
		case 5:
			vx[0] = 1;
			vy[0] = 0;
			vz[0] = val;
			break;
		case 6:
			vx[0] = 0;
			vy[0] = 1;
			vz[0] = val;
			break;
		case 7:
			vx[0] = 1;
			vy[0] = 1;
			vz[0] = val;
			break;
		case 8:
			vx[0] = val;
			vy[0] = 0;
			vz[0] = 1;
			break;
		case 9:
			vx[0] = 1;
			vy[0] = val;
			vz[0] = 1;
			break;
		case 10:
			vx[0] = 0;
			vy[0] = val;
			vz[0] = 1;
			break;
		case 11:
			vx[0] = val;
			vy[0] = 1;
			vz[0] = 1;
			break;
		}
		return;
	}
	
	/**
	 * Checks the candidate edges in reverse order and returns the first whose valid is 1, or -1;
	 * edges marked 2 are already in the chain and are skipped, but the start edge stays 1 so the
	 * chain can close.
	 */
	private int FindNextEdge(int thisEdge){
		int edge, nextEdge = -1;
		
		// Starting at the last candidate gives priority to the third listed edge when several are
		// crossed.
		for(int j = 2; j >= 0; j--){
			edge = m_CurEdges[thisEdge].nextEdges[j];
			if(m_CurEdges[edge].valid == 1){
				nextEdge = edge;
				break;
			}
		}
		return nextEdge;
	}
	
	/**
	 * Traces each closed chain of crossed edges in the cell, with x, y, z being the cell's grid
	 * origin, and fans it into triangles. Always returns true.
	 */
	private boolean GeneratePolygons(int x, int y, int z){
		int[] edges = new int[12];
		int nEdges = 0;
		int thisEdge, nextEdge;
		int i, j, nEdgesProcessed = 0;
		int index0, index1, index2;

		double vx0[] = new double[1];
		double vy0[] = new double[1];
		double vz0[] = new double[1];
		double vx1[] = new double[1];
		double vy1[] = new double[1];
		double vz1[] = new double[1];
		double vx2[] = new double[1];
		double vy2[] = new double[1];
		double vz2[] = new double[1];
		int upcounter, downcounter;
		boolean bFlag;

		vx0[0] = vy0[0] = vz0[0] = 0;
		vx1[0] = vy1[0] = vz1[0] = 0;
		vx2[0] = vy2[0] = vz2[0] = 0;

		// Stops once as many start edges have been taken as there are crossed edges.
		for(i = 0; i < 12 && nEdgesProcessed < m_nValidEdges; i++){
			if (m_CurEdges[i].valid == 0) continue;
			
			nEdgesProcessed++;

			edges[0] = i;
			nEdges = 1;
			// find the edges
			while(true){
				// Follows next-edge links until the chain returns to its start, dead-ends, or
				// reaches 12 edges.
				thisEdge = edges[nEdges - 1];
				nextEdge = FindNextEdge(thisEdge);
				if (nextEdge == edges[0]) break;		// loop
				if(nextEdge == -1) break;		// no next edge
				if(nEdges == 12) break;		// limit
				edges[nEdges++] = nextEdge;
				m_CurEdges[nextEdge].valid = 2;
			}
			// Every edge of the chain is cleared so it is not used as a later start edge.
			for(j = 0; j < nEdges; j++) m_CurEdges[edges[j]].valid = 0;
			
			// A chain of one or two edges cannot form a polygon.
			if (nEdges < 3) continue;
			
			// Triangulates as a zigzag strip from both ends, giving nEdges - 2 triangles. With 5
			// edges: (e0, e1, e4), then (e4, e1, e2), then (e4, e2, e3).
			upcounter = 2;
			downcounter = nEdges - 2;
			bFlag = true;
			GetCoords(edges[0], vx0, vy0, vz0);
			GetCoords(edges[1], vx1, vy1, vz1);
			GetCoords(edges[nEdges - 1], vx2, vy2, vz2);
            index0 = CreateVertex(x + vx0[0], y + vy0[0], z + vz0[0]);
            index1 = CreateVertex(x + vx1[0], y + vy1[0], z + vz1[0]);
            index2 = CreateVertex(x + vx2[0], y + vy2[0], z + vz2[0]);
            // Vertex reuse can make two corners the same index; such degenerate triangles are
            // dropped.
            if(index0 != index1 && index1 != index2 && index2 != index0)CreateTriangle(index0, index1, index2);
			
			// Each pass replaces alternately the oldest vertex on the front side or on the back
			// side with the next unused edge point.
			for(j = 0; j < nEdges - 3; j++){
		       if (bFlag == true){
		          bFlag = false;
		          index0 = index2;
				  GetCoords(edges[upcounter++], vx2, vy2, vz2);
	              index2 = CreateVertex(x + vx2[0], y + vy2[0], z + vz2[0]);
	              if(index0 != index1 && index1 != index2 && index2 != index0)CreateTriangle(index0, index1, index2);
		        } 
		        else {
		          bFlag = true;
		          index1 = index2;
				  GetCoords(edges[downcounter--], vx2, vy2, vz2);
	              index2 = CreateVertex(x + vx2[0], y + vy2[0], z + vz2[0]);
	              if(index0 != index1 && index1 != index2 && index2 != index0)CreateTriangle(index0, index1, index2);
		        }
			 }
		}
		return true;
	}
	
	/**
	 * Loads the 8 corner values of cell (nx, ny, nz) and, for each of the 12 edges, stores whether
	 * the iso level crosses it, where, and which edges follow; returns true if any edge is
	 * crossed.
	 */
	private boolean CalcEdgeValues(double[] pData, int nx, int ny, int nz, double[] dCorner, int[] nSize){
		int i, j, nFound = 0, nV0, nV1;
		int k;
		double val;
		boolean bFlag, bCalced;
		int pTmp;
		
		bCalced = (ny == 0) ? false : true;
		
		// Corner 0 is sample (nx, ny, nz); +1 moves one step in y, +nSize[1] one step in x.
		pTmp = (nz * nSize[0] + nx) * nSize[1] + ny;
		m_Cube[0] = pData[pTmp];
		m_Cube[2] = pData[pTmp + 1];
		pTmp += nSize[1];
		m_Cube[1] = pData[pTmp];
		m_Cube[3] = pData[pTmp + 1];
		// Adding nSize[1] * (nSize[0] - 1) after the x step moves back to nx and one layer up in
		// z, giving corners 4 to 7.
		pTmp += nSize[1] * (nSize[0] - 1);
		m_Cube[4] = pData[pTmp];
		m_Cube[6] = pData[pTmp + 1];
		pTmp += nSize[1];
		m_Cube[5] = pData[pTmp];
		m_Cube[7] = pData[pTmp + 1];
		
		for(i = 0; i < 12; i++){			// for each cube edge;			

			nV0 = s_EdgeTable[i].verts[0];
			nV1 = s_EdgeTable[i].verts[1];
			
			// Equal corner values mean the edge cannot contain a single crossing.
			val = m_Cube[nV1] - m_Cube[nV0];
			if (val == 0){
				// no solutions
				m_CurEdges[i].val = -1;	// no solution
				m_CurEdges[i].valid = 0;
				continue;
			}
			
			if (bCalced && s_EdgeTable[i].preCalc >= 0) {
				val = m_CurEdges[s_EdgeTable[i].preCalc].val;
			}
			// The result is the crossing fraction measured from the edge's first corner toward its
			// second.
			val = CalcIntersection(i, m_Cube[nV0], m_Cube[nV1], dCorner);
			m_CurEdges[i].val = val;			// store the result

	         // depending on sign difference, choose left or right set of edges to continue on
			bFlag = (m_Cube[nV1] - m_Cube[nV0] < 0) ? true : false;		// leftside edges ?
			// Flipping the fraction does not change whether it lies in 0..1, so the range test
			// works for both directions.
			if(bFlag) val = 1 - val;					// adjust val
			if (val < 0 || val > 1){
				// no solutions
				m_CurEdges[i].valid = 0;
				continue;
			} 
			
	        // make the correct set of edges valid and fill in the table
			k = bFlag ? 1 : 0;
			// A rising edge continues on the first edge triple and a falling one on the second, so
			// chains wind consistently with respect to the inside.
			for(j = 0; j < 3; j++)
				m_CurEdges[i].nextEdges[j] = s_EdgeTable[i].lrEdges[k][j];	// save next edges
			m_CurEdges[i].valid = 1;								// set valid flag
			nFound++;
		}
		
		// Read by GeneratePolygons to stop scanning early.
		m_nValidEdges = nFound;
		return (nFound > 0)? true : false;
	}
	
	/**
	 * Converts grid-unit vertices in place to coordinates: with min -2 and step 0.5, grid x 3
	 * becomes -0.5.
	 */
	private void ScaleVerts(){
		int i;
		Vector3 v;
		
		for(i = 0; i < m_pVerts.size(); i ++){
			v = m_pVerts.get(i);
			
			v.x = v.x * m_dParam[0][2] + m_dParam[0][0];
			v.y = v.y * m_dParam[1][2] + m_dParam[1][0];
			v.z = v.z * m_dParam[2][2] + m_dParam[2][0];
			
			m_pVerts.set(i, v);
			// One colour is added per vertex here, so it runs once per vertex in list order.
			AddColor(v, 0, 0);
		}
	}
	
	/**
	 * Returns the crossing fraction along edge nEdge between samples f0 and f1, refined by root
	 * search when the signs differ.
	 */
	private double CalcIntersection(int nEdge, double f0, double f1, double[] dCorner){
		int i;
		double dv0, val, va, v0, v1;
		int[] n = new int[1];
		double[] v = new double[1];
		v[0] = 0;
		double[] f = new double[1];
		f[0] = 0;
		
		// With no sign change, linear interpolation is used; the result lies in 0..1 only when a
		// sample is exactly zero, for example f0 = 0, f1 = 2 gives 0, while f0 = 1, f1 = 3 gives
		// -0.5 and the edge is rejected.
		if(f0 * f1 >= 0.0){
			val = (m_dIsoVal - f0) / (f1 - f0);
			
			return val;
		}
		
		// Start corner of the edge in real coordinates; ImplicitFunc reads these values.
		for(i = 0; i < 3; i++){
			m_dVers[i] = dCorner[i] + s_EdgeTable[nEdge].ofsVert[i] * m_dParam[i][2];
		}
		
		// Must be set before Brent runs, because ImplicitFunc varies only this axis.
		m_nVerID = s_EdgeTable[nEdge].incVertID;
		v0 = m_dVers[m_nVerID];
		dv0 = m_dParam[m_nVerID][2];
		v1 = v0 + dv0;
		
		// A non-zero code here means the evaluation cap was reached; the last estimate is still
		// used.
		if(Brent(v0, v1, f0, f1, ImplicitFunc, ISO_INTEPS, ISO_MAXLOOP, v, f, n) != 0){
			Log.d(TAG, "Err in Brent: f = " + f[0] + ", at v = " + v[0]);
		}

		// Converts the root back to a fraction: start 1.0, step 0.5 and root 1.2 give 0.4.
		val = (v[0] - v0) / dv0;
		va = Math.abs(val);
		// Fractions within ISO_EPS of 0 or ±1 are snapped so crossings at grid points match
		// exactly between neighbouring cells.
		if(va < ISO_EPS) return 0.0;
		else if(Math.abs(va - 1.0) < ISO_EPS){
			if(val > 0.0) val = 1.0;
			else val = -1.0;
		}

		return val;
	}

	/**
	 * Single-variable function the root finder evaluates.
	 */
	public interface BrentFuncIf{ // Implicit function's interface
		double func(double x);
	}

	/**
	 * Evaluates the user function at m_dVers with one axis set to x and returns f minus the iso
	 * level, so the root is where the surface crosses the edge.
	 */
	private BrentFuncIf ImplicitFunc = new BrentFuncIf(){
		public double func(double x){
			m_dVers[m_nVerID] = x;
			m_3DFunc.SetVar(VAR('x'), m_dVers[0]);
			m_3DFunc.SetVar(VAR('y'), m_dVers[1]);
			m_3DFunc.SetVar(VAR('z'), m_dVers[2]);
			m_3DFunc.EvalUserFunc(m_nFuncID, 0.0, 0.0);
			
			return m_3DFunc.GetVar(VAR('f')) - m_dIsoVal;
		}
	};

	/**
	 * Finds a root of func in [a, b] given fa = func(a) and fb = func(b) of opposite sign,
	 * combining bisection with secant and inverse quadratic steps. Writes the root, its value and
	 * the evaluation count to x[0], fx[0], ntry[0]; returns 0 on success, 20000 if maxn
	 * evaluations pass without convergence, 30000 on bad input with no outputs written.
	 */
	public int Brent(double a, double b, double fa, double fb, BrentFuncIf func,
			double eps, int maxn, double[] x, double[] fx, int[] ntry){
		double  heps;
		int     n;
		double  c, p, q, r1, r2, r3, t, fc, del;

		/*** check validity of maxn ***/
		if (maxn < 3) return 30000;

		/*** check validity of initial interval ***/
		if (fa*fb > 0.0) return 30000;

		// Tolerance scales with |b| but never drops below eps / 2; with eps 0.001 and b = 10 it is
		// 0.005.
		heps = Math.abs(0.5*eps);
		// The two supplied endpoint values count as evaluations already made.
		n = 2;
		c = 0.0;
		fc = fb;

		while (n <= maxn) {
			/*** Reduce the interval ***/
			if (fb*fc > 0){
				c = a;
				fc = fa;
			}

			/*** Make |f(b)| smallest ***/
			if (Math.abs(fb) > Math.abs(fc)){
				a = b;
				b = c;
				c = a;
				fa = fb;
				fb = fc;
				fc = fa;
			}

			/*** Test tolerance ***/
			t = (c-b)*0.5;
			del = Math.abs(b)*heps;
			if (del < heps) del = heps;

			// Stops on an exact zero or when the bracket is narrower than the tolerance.
			if ((fb == 0.0) || (Math.abs(t) < del)) {
				x[0] = b;
				fx[0] = fb;
				ntry[0] = n;
				return 0;
			}

			/*** Interpolation ***/
			if ((Math.abs(fa) > Math.abs(fb))) {
				r3 = fb/fa;
				if (a == c) {
					p = (b - a)*r3;
					q = 1.0 - r3;
				}else{
					r1 = fa/fc;
					r2 = fb/fc;
					p = ((c - b)*(r1 - r2)*r1 + (b - a)*(1.0 - r2))*r3;
					q = (1.0 - r1)*(1.0 - r2)*(1.0 - r3);
				}

				/*** Test acceptability of interpolation ***/
				if (Math.abs(p) <= Math.abs((t*q) * 1.5)){
					t = p/q;
					if (Math.abs(t) < del) {
						t = del;
						if (c - b < 0) t = -t;
					}
				}
			}


			// The old best point becomes a and one new evaluation is spent.
			a = b;
			b += t;
			fa = fb;
			fb = func.func(b);

			n++;
		}

		/*** Not converged within maxn evaluations ***/
		x[0] = b;
		fx[0] = fb;
		ntry[0] = n;
		return 20000;
	}

	/**
	 * Flattens the collected curve into a vertex array and strip indices; no normals are made, so
	 * draw renders it unlit, and colours are RGBA with the configured alpha.
	 */
	private boolean Create3DLine(){
		int i, p, n;
		
		n = m_pVerts.size();
		vertices = new float[n * 3];
		p = 0;
		for(i = p; i < n; i++){
			Vector3 v = m_pVerts.get(i);
			vertices[p++] = (float)v.x;
			vertices[p++] = (float)v.y;
			vertices[p++] = (float)v.z;
		}

		n = m_pFaces.size();
		indices = new short[n];
		for(i = 0; i < n; i++){
			indices[i] = (short)m_pFaces.get(i).intValue();
		}

		mVertexBuffer = makeFloatBuffer(vertices);
		mNormalBuffer = null;
		mIndexBuffer = makeShortBuffer(indices);
		
		n = m_pColor.size();
		if(n > 0){
			colors = new float[n * 4];
			p = 0;
			for(i = p; i < n; i++){
				Vector3 v = m_pColor.get(i);
				colors[p++] = (float)v.x;
				colors[p++] = (float)v.y;
				colors[p++] = (float)v.z;
				colors[p++] = (float) m_ColorAlpha;
			}
			
			mColorBuffer = makeFloatBuffer(colors);
		}

		// The working lists are emptied; only the arrays and buffers remain.
		m_glMode = GL10.GL_LINE_STRIP;
		m_pVerts.clear();
		m_pFaces.clear();
		m_pColor.clear();

		return true;
	}
	
	/**
	 * Builds a two-sided surface: every vertex is stored twice, the second copy with the normal
	 * negated and each triangle's winding reversed, so back-face culling still shows both sides
	 * lit. Returns false when the doubled vertex count would exceed the short index range.
	 */
	private boolean CreateShape(){
		int i, p, n, nOffset;
		
		// With doubling, more than 16383 vertices would push indices past Short.MAX_VALUE.
		if(m_pVerts.size() * 2 > Short.MAX_VALUE) return false;// too many
		
		// Identity mapping means each vertex gets a normal from its own faces only.
		DummySameVertTable();
		MakeVertNormal();
		
		n = m_pVerts.size();
		vertices = new float[n * 3 * 2];
		p = 0;
		for(i = p; i < n; i++){
			Vector3 v = m_pVerts.get(i);
			vertices[p++] = (float)v.x;
			vertices[p++] = (float)v.y;
			vertices[p++] = (float)v.z;
		}
		// Second copy of the positions for the back side.
		for(i = 0; i < n * 3; i++){
			vertices[p++] = vertices[i];
		}
			
		n = m_pVNorms.length;
		normals = new float[n * 3 * 2];
		p = 0;
		for(i = p; i < n; i++){
			normals[p++] = (float)m_pVNorms[i].x;
			normals[p++] = (float)m_pVNorms[i].y;
			normals[p++] = (float)m_pVNorms[i].z;
		}
		// The back copy's normals are the front ones negated.
		for(i = 0; i < n * 3; i++){
			normals[p++] = -normals[i];
		}

		n = m_pFaces.size();
		indices = new short[n * 2];
		for(i = 0; i < n; i++){
			indices[i] = (short)m_pFaces.get(i).intValue();
		}
		nOffset = m_pVNorms.length;
		// Reverse triangles point into the back copy with two corners swapped: with 100 vertices,
		// (3, 4, 5) becomes (103, 105, 104).
		for(i = 0; i < n; i += 3){// reverse patches
			indices[n + i] = (short)(indices[i] + nOffset);
			indices[n + i + 1] = (short)(indices[i + 2] + nOffset);
			indices[n + i + 2] = (short)(indices[i + 1] + nOffset);
		}

		mVertexBuffer = makeFloatBuffer(vertices);
		mNormalBuffer = makeFloatBuffer(normals);
		mIndexBuffer = makeShortBuffer(indices);
		
		n = m_pColor.size();
		if(n > 0){
			colors = new float[n * 4 * 2];
			p = 0;
			for(i = p; i < n; i++){
				Vector3 v = m_pColor.get(i);
				colors[p++] = (float)v.x;
				colors[p++] = (float)v.y;
				colors[p++] = (float)v.z;
				colors[p++] = (float) m_ColorAlpha;
			}
			for(i = 0; i < n * 4; i++){
				colors[p++] = colors[i];
			}
			
			mColorBuffer = makeFloatBuffer(colors);
		}

		// Colour, vertex and normal arrays all have front then back halves in the same order.
		m_glMode = GL10.GL_TRIANGLES;
		m_pVerts.clear(); // Delete Unnessessary data.
		m_pFaces.clear();
		m_pColor.clear();

		return true;
	}
	
	private void MakeSameVertTable(){
		int i, j;
		boolean f;
		Vector3 v;
		
		m_pSameVert = new int[m_pVerts.size()];

		for(i = 0; i < m_pVerts.size(); i++){
			v = m_pVerts.get(i);
			
			f = false;
			for(j = i - 1; j >= 0 && j > i - 6; j--){
				if(v.Distance(m_pVerts.get(j)) < ISO_EPS) {// They are the same !
					f = true;
					break;
				}
			}
			
			m_pSameVert[i] = f ? m_pSameVert[j] : i;
		}
	}

	/**
	 * Maps every vertex to itself, so no normals are merged across coincident vertices.
	 */
	private void DummySameVertTable(){
		int i;
		
		m_pSameVert = new int[m_pVerts.size()];

		for(i = 0; i < m_pVerts.size(); i++){
			m_pSameVert[i] =i;
		}
	}

	/**
	 * Averages unit face normals over the faces using each vertex's representative; a vertex used
	 * once keeps its face normal and an unused one keeps a zero normal.
	 */
	private void MakeVertNormal(){
		int i, j, k;
		int[] id = new int[3];
		Vector3 nf;
		
		Vector3 v0, v1, v2;

		m_pVNorms = new Vector3[m_pVerts.size()];
		for(i = 0; i < m_pVerts.size(); i++) m_pVNorms[i] = new Vector3(0.0, 0.0, 0.0);

		int[] count = new int[m_pVerts.size()];
		for(i = 0; i < m_pVerts.size(); i++) count[i] = 0;

		int ii;

		for(i = 0; i < m_pFaces.size(); i+=3){
			id[0] = m_pFaces.get(i).intValue();
			id[1] = m_pFaces.get(i+1).intValue();
			id[2] = m_pFaces.get(i+2).intValue();

			v0 = m_pVerts.get(id[0]);
			v1 = m_pVerts.get(id[1]);
			v2 = m_pVerts.get(id[2]);

			// Normal from (v1 - v0) × (v2 - v0), so counter-clockwise triangles face the viewer,
			// matching GL_CCW in draw.
			nf = (v1.sub(v0)).Cross(v2.sub(v0));
			nf.Normalize();

			for(j = 0; j < 3; j++){
				k = m_pSameVert[id[j]];
				m_pVNorms[k].x += nf.x;
				m_pVNorms[k].y += nf.y;
				m_pVNorms[k].z += nf.z;
				count[k]++;
			}
		}
		
		// Only sums of more than one face need renormalising; a single face normal is already unit
		// length.
		for(i = 0; i < m_pVerts.size(); i++){
			if(count[i] > 1){
				double d = count[i];
				m_pVNorms[i].x = m_pVNorms[i].x / d;
				m_pVNorms[i].y = m_pVNorms[i].y / d;
				m_pVNorms[i].z = m_pVNorms[i].z / d;
				m_pVNorms[i].Normalize();
			}
		}

		// Non-representative vertices take a copy of their representative's normal.
		for(i = 0; i < m_pVerts.size(); i++){
			ii= m_pSameVert[i];
			
			if(ii != i){
				m_pVNorms[i].copy(m_pVNorms[ii]);
			}
		}

		return;
	}

	/**
	 * Appends a vertex and, when per-vertex colouring is on and requested, its colour; colours are
	 * computed from s, t or the position.
	 */
	void AddVertAndColor(Vector3 vert, double Sval, double Tval, boolean bColor){
		m_pVerts.add(vert);
		if(colorMode == 1 && bColor){
			AddColor(vert, Sval, Tval);
		}
	}

	/**
	 * Picks the hue source from m_nColorID, clamps it to m_ColorRange and adds an RGB colour; any
	 * other ID adds nothing, so the colour list can be shorter than the vertex list.
	 */
	void AddColor(Vector3 vert, double Sval, double Tval){
		double H;
		float[] rgba = new float[4];

		switch(m_nColorID){
		case 'S': H = Sval; break;
		case 'T': H = Tval; break;
		case 'X': H = vert.x; break;
		case 'Y': H = vert.y; break;
		case 'Z': H = vert.z; break;
		default: return;
		}
		// Clamping keeps the hue within one turn before the offset is applied.
		if(H < m_ColorRange[0]) H = m_ColorRange[0];
		if(H > m_ColorRange[1]) H = m_ColorRange[1];

		// With range -1..1 and H = 0 the hue is 180; an offset of 60 makes it 240, and values wrap
		// at 360.
		hsva2rgba(rgba, (float)((360.0 * (H - m_ColorRange[0]) / (m_ColorRange[1] - m_ColorRange[0]) + m_ColorHOfs) % 360.0), 1, 1, 1);
		m_pColor.add(new Vector3(rgba[0], rgba[1], rgba[2]));
	}
	
	@Override
	public void draw(GL10 gl, boolean isColor) {
		// Nothing is drawn until a builder or parcel has produced buffers.
		if(!isVisible || !m_isMade || mVertexBuffer == null) return;
		
		gl.glPushMatrix();
		gl.glMultMatrixf(viewMat, 0);
		
		// Line strips are drawn with the set width and lighting disabled, since they carry no
		// normals.
		if(m_glMode != GL10.GL_TRIANGLES) {
			gl.glLineWidth(m_lineWidth);
			gl.glDisable(GL10.GL_LIGHTING);
		}
		
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);

		// Only front faces are drawn; the reversed back copy from CreateShape shows the other
		// side.
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
        
		if (mNormalBuffer != null) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        	gl.glNormalPointer(GL10.GL_FLOAT, 0, mNormalBuffer);
		}

		// Per-vertex colours are used only when colour mode 1 is on and a colour buffer exists;
		// otherwise the shape's single fixed-point colour is used.
		if(isColor){
			gl.glEnable(GL10.GL_NORMALIZE);
			gl.glEnable(GL10.GL_COLOR_MATERIAL);
		
			if(colorMode == 1 && mColorBuffer != null){
				gl.glColorPointer(4, GL10.GL_FLOAT, 0, mColorBuffer);
		        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			}
			else{
				gl.glColor4x(colorShape[0], colorShape[1], colorShape[2], colorShape[3]);
			}
		}
		// The index count comes from the indices array, which must match mIndexBuffer.
		gl.glDrawElements(m_glMode, indices.length, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisable(GL10.GL_NORMALIZE);
		gl.glDisable(GL10.GL_COLOR_MATERIAL);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glPopMatrix();
	}
    /**
     * Rebuilds instances from a Parcel through the private Parcel constructor.
     */
    public final static Parcelable.Creator<Func3D> CREATOR = new Parcelable.Creator<Func3D>() {
		@Override
		public Func3D createFromParcel(Parcel src) {
			return new Func3D(src);
		}

		@Override
		public Func3D[] newArray(int size) {
			return new Func3D[size];
		}
	};

	/**
	 * Sets up the same working state as the public constructor, then restores the built mesh from
	 * the parcel.
	 */
	private Func3D(Parcel src){
		m_pVerts = new ArrayList<Vector3>();
		m_pFaces = new ArrayList<Integer>();

		m_pColor = new ArrayList<Vector3>();
		m_dParam = new double[3][3];
		m_ColorRange = new double[2];
		m_ColorAlpha = 1.0;
		m_Cube = new double[8];
		m_CurEdges = new CUR_CELL_EDGES[12];
		for(int i = 0; i < m_CurEdges.length; i++){
			m_CurEdges[i] = new CUR_CELL_EDGES();
		}
		m_dVers = new double[3];
		
		m_isMade = false;
		m_glMode = GL10.GL_TRIANGLES;
		m_lineWidth = 1.0f;

		ImplicitFunc = new BrentFuncIf(){
			public double func(double x){
				m_dVers[m_nVerID] = x;
				m_3DFunc.SetVar(VAR('x'), m_dVers[0]);
				m_3DFunc.SetVar(VAR('y'), m_dVers[1]);
				m_3DFunc.SetVar(VAR('z'), m_dVers[2]);
				m_3DFunc.EvalUserFunc(m_nFuncID, 0.0, 0.0);
				
				return m_3DFunc.GetVar(VAR('f')) - m_dIsoVal;
			}
		};

		readFromParcel(src);
	}

	/**
	 * Writes the mesh in the exact order readFromParcel reads it: mode, width, made flag, then
	 * vertices, normals, index count and values, and a colour length (0 for none) followed by the
	 * colours.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeInt(m_glMode);
		dest.writeFloat(m_lineWidth);
		
		dest.writeInt(m_isMade ? 1 : 0);

		// Without a built mesh only the flag is written, and the reader then skips the arrays.
		if(m_isMade){
			dest.writeFloatArray(vertices);
			dest.writeFloatArray(normals);
			// Indices are written one int each and narrowed back to short on reading.
			dest.writeInt(indices.length);
			for(int i = 0; i < indices.length; i++){
				dest.writeInt(indices[i]);
			}
			if(colors == null){
				dest.writeInt(0);
			}
			else{
				dest.writeInt(colors.length);
				dest.writeFloatArray(colors);
			}
		}
	}
	/**
	 * Must read fields in the order writeToParcel writes them.
	 */
	@Override
	public void readFromParcel(Parcel src) {
		super.readFromParcel(src);

		m_glMode = src.readInt();
		m_lineWidth = src.readFloat();
		
		m_isMade = (src.readInt() != 0) ? true : false;

		if(m_isMade){
			vertices = src.createFloatArray();
			normals = src.createFloatArray();
			// The count was written before the index values, so the array can be sized first.
			int n = src.readInt();
			indices = new short[n];
			for(int i = 0; i < n; i++){
				indices[i] = (short)src.readInt();
			}

			mVertexBuffer = makeFloatBuffer(vertices);
			// A line has no normals.
			mNormalBuffer = normals != null ? makeFloatBuffer(normals) : null;
			mIndexBuffer = makeShortBuffer(indices);
			// The colour count serves only as a presence flag; the colour array carries its own
			// length.
			n = src.readInt();
			if(n > 0){
				colors = src.createFloatArray();
				mColorBuffer = makeFloatBuffer(colors);
			}
		}
	}
	
	public void setLineWidth(float lineWidth){
		m_lineWidth = lineWidth;
	}
	
	/**
	 * alpha fills the fourth component of every vertex colour; any value other than 1.0 marks the
	 * shape transparent.
	 */
	public void setColorRange(double min, double max, double alpha){
		m_ColorRange[0] = min;
		m_ColorRange[1] = max;
		m_ColorAlpha = alpha;
		isTransparent = (alpha != 1.0) ? true : false;
	}

	/**
	 * The hue offset is given in 60-degree steps: 2 shifts hues by 120 degrees.
	 */
	public void setColorOffset(int ofsH){
		m_ColorHOfs = ofsH * 60;
	}
	
	/**
	 * Stores the colour source as an upper-case letter, so 's' and 'S' both become 'S'; letters
	 * other than S, T, X, Y, Z turn colouring off in AddColor.
	 */
	public void setColorID(int id){
		m_nColorID = 'A' + VAR(id);
	}
};
