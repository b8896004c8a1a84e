package mie_u.mach.robot.expression;

public class RKF4ad {
    public interface FuncIf{
        /**
         *
         * @param x value of the independent variable.
         * @param y current y-values, at least 'n' entries.
         * @param z array that receives the derivatives in
         *          z[offset...offset+n-1].
         * @param offset start index of the derivatives in z.
         */
        void func(double x,double y[],double z[],int offset);
    }

    /**
     * All saved state lives in static fields shared by every call. That makes the integrator
     * non-reentrant, and it caps n at 1000 through the array sizes.
     */
    static double dmach=1.0e-16;	/* relative mach. accuracy */

    static double xsv,ymaxsv[]=new double[1000],
                          ymax[]=new double[1000];
    static double ysv[]=new double[1000],dysv[]=new double[1000];
    static double rmax;
    static double stageNodes[]=
            {1.0/4.0,3.0/8.0,12.0/13.0,1.0,1.0/2.0};//=c
    static double stageCoefficients[]=
            {/*row1*/1.0/4.0,0.0,0.0,0.0,0.0,
             /*row2*/3.0/32.0,9.0/32.0,0.0,0.0,0.0,
             /*row3*/1932.0/2197.0,-7200.0/2197.0,7296.0/2197.0,0.0,0.0,
             /*row4*/ 439.0/216.0,-8.0,3680.0/513.0,-845.0/4104.0,0.0,
             /*row5*/ -8.0/27.0,2.0,-3544.0/2565,1859.0/4104.0,-11.0/40.0};//=a
    static double solutionWeights[]=
            {16.0/135.0,0.0,6656.0/12825.0,28561.0/56430.0,
                     -9.0/50.0,2.0/55.0};//=b
    /**
     * These are the differences between the fourth- and fifth-order weights. Each row of
     * coefficients has 5 entries, indexed 5*k+l.
     */
    static double errorWeights[]=
            {-1.0/360.0,0.0,128.0/4275.0,2197.0/75240.0,-1.0/50.0,-2.0/55.0};
    static double del;
    /**
     * @param x         x[0] holds the 'x-value'; advanced on return.
     * @param h         h[0] holds the step-size guess; updated on return.
     * @param y         y-array with at least 'n' entries.
     * @param n         number of equations in the system (1 to 1000).
     * @param dy        one dimensional array with length at least (n*6);
     *                  section 0 holds the derivatives at the current point,
     *                  sections 1 to 5 those of the intermediate stages.
     * @param eps       relative error bound.
     * @param diffun    derivative function, called as func(x, y, dy, offset);
     *                  stores y'(x) in dy[offset...offset+n-1].
     * @param nstep     number of steps to take; if <r>nstep&lt;=0</r> the
     *                  integration runs until xend is reached.
     * @param xend      end value of x.
     * @param err       array of length n that receives the local error
     *                  estimates of the last accepted step.
     * @param nfun      nfun[0] counts the function evaluations; 0 starts an
     *                  initialization, a negative value restores the last
     *                  saved step.
     * @param ill       ill[0] receives the number of step-size reductions,
     *                  or 10000 / 30000 on failure.
     */
    public static int rkf4ad(double x[], double h[], double y[],
                            int n, double dy[],double eps,FuncIf diffun,
                            int nstep,double xend,double err[],
                            int nfun[],int ill[]){
        int    i,k,l,nh,mstep,istep;
        double s;
        double stageTime;

        // Fails unless h points from x toward xend. An h of zero is rejected as well.
        if(n<1||n>1000||(xend-x[0])*h[0]<=0) return(ill[0]=30000);
        // del is the tolerance for reaching xend: machine accuracy scaled by max(|xend|,1).
        del=Math.max(Math.abs(xend),1)*dmach;
        ill[0]=0;
        /** initialization or restart **/
        if(nfun[0]<0){
            x[0]=xsv;
            for(i=0;i<n;i++){
                ymax[i]=ymaxsv[i];
                dy[i]=dysv[i];
                y[i]=ysv[i];
            }
            nfun[0]=0;
        } else if(nfun[0]==0){
        // initialization
        stageTime=x[0];
        diffun.func(stageTime,y,dy,0);
        // The error is measured relative to the largest |y| seen, never less than 1, so values
        // near zero do not force tiny steps.
        for(i=0;i<n;i++) ymax[i]=Math.max(Math.abs(y[i]),1.0);
        nfun[0]=1;
        }
        // With nstep <= 0 the do-while keeps looping until xend is reached, so one outer pass is
        // enough.
        mstep=(nstep>1)?nstep:1;
        for(istep=0;istep<mstep;istep++){
            /** starting the individual step **/
            do{
                // The step is shortened so it never overshoots xend.
                if(Math.abs(xend-x[0])<Math.abs(h[0])) h[0]=xend-x[0];
                /** store last values as backup **/
                xsv=x[0];
                for(i=0;i<n;i++){
                    ymaxsv[i]=ymax[i];
                    dysv[i]=dy[i];
                    ysv[i]=y[i];
                }

                /** error-controlled adaption of step size **/
                for(nh=0;nh<10;nh++){
                    for(k=0;k<5;k++){
                        for(i=0;i<n;i++){
                            // Stage k combines the earlier derivative sections 0..k, stored at
                            // offset n*l in dy.
                            for(s=0,l=0;l<=k;l++)
                                s+=dy[i+n*l]*stageCoefficients[5*k+l];
                            y[i]=s*h[0]+ysv[i];
                        }
                        /** stage_k **/
                        stageTime=stageNodes[k]*h[0];
                        diffun.func(stageTime+x[0],y,dy,n*(k+1));
                    }
                    /** error estimate, |r|= eps **/
                    rmax=dmach;
                    for(i=0;i<n;i++){
                        err[i]=(errorWeights[0]*dy[i]
                                +errorWeights[2]*dy[n*2+i]
                                +errorWeights[4]*dy[n*4+i]
                                +errorWeights[3]*dy[n*3+i]
                                +errorWeights[5]*dy[n*5+i])*h[0];
                        // rmax starts at dmach, which keeps the pow(rmax,-0.2) calls below from
                        // dividing by zero.
                        rmax=Math.max(Math.abs(err[i]/(ymax[i]*eps)),rmax);
                    }
                    if(rmax<1) break;
                    /** no acceptable step => repetition **/
                    h[0]*=Math.max(0.9*Math.pow(rmax,-0.2),0.5);
                }
                // After 10 failed reductions, ill becomes 10000. x[0] is not advanced, but y and
                // dy hold values from the rejected stages.
                if(rmax>=1){
                    return(ill[0]=10000);
                }
                ill[0]+=nh;
                // Each attempt costs 5 stage evaluations, and the derivative at the new point adds
                // one more.
                nfun[0]+=6+nh*5;
                /** successful step **/
                for(i=0;i<n;i++){
                    y[i]=(solutionWeights[0]*dy[i]
                            +solutionWeights[2]*dy[2*n+i]
                            +solutionWeights[3]*dy[3*n+i]
                            +solutionWeights[4]*dy[4*n+i]
                            +solutionWeights[5]*dy[5*n+i])*h[0]+ysv[i];
                    ymax[i]=Math.max(Math.abs(y[i]),ymax[i]);
                }
                x[0]+=h[0];
                // The derivative at the new point fills section 0 for the next step.
                diffun.func(x[0],y,dy,0);
                /** new stepsize based on estimate at the step point **/
                h[0]*=Math.min(0.9*Math.pow(rmax,-0.2),2);
                if(Math.abs(xend-x[0])<del) return(ill[0]);
            } while(nstep<=0);
        }
        return(ill[0]);
    }
}
