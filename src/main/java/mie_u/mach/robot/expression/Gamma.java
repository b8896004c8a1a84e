/*
 * Approximates the gamma function and its logarithm. gamma shifts the argument so that y lies in
 * [-0.5, 0.5] and uses a degree-19 polynomial. gamma_s reduces the argument to (2, 3]. lgamm uses
 * a backward recurrence up to 12 and a Stirling series above that, gammln_s uses a six-term
 * series, and fact calls gamma(1 + x). Poles and rejected inputs return Double.MAX_VALUE.
 */
package mie_u.mach.robot.expression;

public class Gamma extends MathFunc{
	public static double gamma(double xx){
	      double aa,y,z,gx;
	      int i, m, mg;
	      double gamm[]={1.0,-0.4227843350984671,-0.2330937364217867,
			     0.1910911013876915,-0.02455249000540002,
			     -0.01764524455014432,0.008023273022267347,
			     -0.000804329775604247,-0.0003608378162548,
			     0.0001455961421399,-1.75458597517e-05,
			     -2.5889950224e-06,1.3385015466e-06,-2.054743152e-07,
			     -1.595268e-10,6.2756218e-09,-1.2736143e-09,9.23397e-11,
			     1.20028e-11,-4.2202e-12};
	      gx=xx;
	      if (gx <= 1.5) {
	    if (gx >= 0.5) {
			   y=gx-1;
			   z=1;
	    }
	    else {
			   // Casting truncates toward zero, so for gx = -1.7 m is -1 and y is -0.7; since y <
			   // -0.5, the three factors -1.7, -0.7 and 0.3 are multiplied, leaving gx at 1.3 with
			   // y = 0.3.
			   m=(int)gx;
			   y=gx-m;
			   if (y==0)return(Double.MAX_VALUE);
			   if (y>= -0.5) {
			      mg=Math.abs(m)+1;
			   }
			   else {
			      mg=Math.abs(m)+2;
			      y+=1;
			   }
			   z=1;
			   for(i=0;i<mg;i++) {
				 z*=gx;
				 gx+=1;
			   }
			   z=1/z;
	    }
	      }
	      else {
			   // For gx = 4.7, y becomes -0.3 and the four factors 3.7, 2.7, 1.7 and 0.7 are
			   // multiplied, ending at gx = 0.7 with y = gx - 1.
			   m=(int)gx;
			   y=gx-m;
			   if (y<=0.5) {
			      mg=m-1;
			   }
			   else {
			      mg=m;
			      y-=1;
			   }
			   z=1;
			   for(i=0;i<mg;i++) {
				 z*=gx-1;
				 gx-=1;
			   }
	      }
	      aa=gamm[19];
	      for(i = 18;i>=0;i--)
			   aa=gamm[i]+y*aa;
	      return(z/((1+y)*aa));
	}
	public static double gamma_s(double xx) {
	      double cof[]={-6.642776723e-06,0.000824688339196,-0.001628552478086,
			    0.010380294570428,4.8915206125e-05,0.074168711409713,
			    0.081588791549927,0.411839432649605,0.422784361529813,
			    0.999999999871452};
	      /*** argument is reduced to (2,3], then a polynomial approximation is used ***/
	      double x,y,tmp;
	      int j;
	      x=xx;
	      if(x<1e-7&&Math.abs(x-(int)x)<1e-7)
		return(Double.MAX_VALUE);
	      // Each pass lowers x by one and multiplies y by the lowered x, so 4.5 leaves x = 3.5 and
	      // y = 3.5; the next loop instead raises values at or below 2.
	      for(y=1.0;x>3.0;y*=x-=1.0);
	      for(;2.0>=x;y/=x,x+=1.0);
	      x-=2.0;
	      for(tmp=cof[0],j=1;j<=9;j++)
		tmp=tmp*x+cof[j];
	      return(y*tmp);
	}
	public static double lgamm(double xx){
	      double bern[]={
			     0.08333333333333333,
			     -0.002777777777777778,
			     0.0007936507936507937,
			     -0.0005952380952380953,
			     0.0008417508417508417,
			     -0.0019175269175269176,
			     0.00641025641025641,
			     -0.029550653594771242,
			     0.17964437236883057,
	      },coef[]={
			     2.127546015610524,
			     -0.004985587286840036,
			     -0.06419254361091582,
			     0.005065798640286087,
			     0.0004166091387096889,
			     -8.048141249784711e-05,
			     2.96001177518802e-06,
			     2.689759964406e-07,
			     -3.339646306868e-08,
			     1.08965386454e-09,
			     5.138501863e-11,
			     -6.600741e-12,
			     2.4769163e-13,
			     2.20039e-15,
			     -6.7072e-16,
			     3.132e-17,
			     -3.9e-19,
			     -3e-20
	      };
	      double y,u,w1,w2,x,z;
	      int i,j;

	      if(xx<=0)
			return(Double.MAX_VALUE);
	      x=xx;
	      if (x <= 12.0){
			/* series expansion on the reduced argument */
			if (x >= 1.0){
			   u=1.0;
			   // Reduces x to [1, 2] while collecting the product of the lowered values: 3.5 gives
			   // u = 2.5 * 1.5, and x = 0.5 after the final subtraction.
			   while ( x > 2.0){
			      x-=1.0;
			      u*=x;
			   }
			   x-=1.0;
			}
			else
			   u=1/x;
			z=4.0*x-2.0;
			y=w1=w2=0.0;
			for (i = 17;i>=0;i--){
			   w2=w1;
			   w1=y;
			   y=z*w1-w2+coef[i];
			}
			return(Math.log(2.0/(y-w2)*u));
	      }
	      /* Stirling series for large arguments */
	      y=1/x;
	      z=y*y;
	      u=bern[8];
	      for(j=7;j>=0;j--) u=bern[j]+z*u;
	      return(u*y+(x-0.5)*(Math.log(x)-1.0)+0.4189385332046727);
	}
    public static double gammln_s(double xx) {
	 double cof[]={76.18009172947146,-86.50532032941678,
		       24.01409824083091,-1.231739572450155,
		       .1208650973866179e-2,-.5395239384953e-5};
	 double x,y,tmp,ser;
	 int j;

	 // y is pre-incremented, so cof[j] is divided by xx + j + 1.
	 y=x=xx;
	 tmp=x+5.5;
	 tmp-=(x+0.5)*Math.log(tmp);
	 ser=1.000000000190015;
	 for(j=0;j<=5;j++) ser+=cof[j]/++y;
	 return(-tmp+Math.log(2.5066282746310007*ser/x));
    }
    public static double fact(double xx) {return(gamma(1.0+(xx)));}
}
