/*
 * Accumulates numeric samples into a running total, count, min and max, keeps each value passed to
 * process for later binning, and can hold nested sets for answered, unanswered, acd and oq
 * subsets. getHistogram() picks a rounded bin width from the observed range and passes it to
 * getHistogram(double), which also fills totalsquared, so getStdDev only gives a useful result
 * after a histogram has been built.
 */
package com.evdelix.orderlystats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Logger;

public class ValueSet{
    static Logger log = Logger.getLogger("com.evdelix.orderlystats.ValueSet");

    /**
     * Raw samples as Double objects, appended only by process; processQuick leaves this list
     * alone, so its values never appear in a histogram.
     */
    ArrayList values = new ArrayList();

    double interval;
    public double total = 0;
    /**
     * -1 marks that no sample has been seen yet; getMin and getMax report 0 in that state, and
     * process replaces the marker with the first value.
     */
    public double min = -1;
    public double max = -1;

    public double totalsquared = 0;

    public double count = 0;

    public int jumped;

    public ValueSet answered=null;
    public ValueSet unanswered=null;
    public ValueSet acd=null;
    public ValueSet oq=null;

    public ValueSet(boolean hasAnswered,boolean hasUnanswered,boolean hasTimedOut){
        if (hasAnswered)
            answered = new ValueSet(false,false,false);
        if (hasUnanswered)
            unanswered = new ValueSet(false,false,false);
    }
    public ValueSet(boolean hasAnswered,boolean hasUnanswered){ this(hasAnswered,hasUnanswered,true); }

    /**
     * The oq and acd children each get their own answered and unanswered children according to the
     * same first two flags.
     */
    public ValueSet(boolean hasAnswered,boolean hasUnanswered,boolean hasACD,boolean hasOQ){
        this(hasAnswered,hasUnanswered);
        if (hasOQ)
        oq=new ValueSet(hasAnswered,hasUnanswered);
        if (hasACD)
        acd=new ValueSet(hasAnswered,hasUnanswered);
    }

    public ValueSet(){ this(false,false); }

    public double getInterval(){
        return(interval);
    }
    public void setInterval(double interval){
        this.interval=interval;
    }

    public double getCount(){
        return(count);
    }
    public void setCount(double s){
        count=s;
    }

    public double getMax(){
        if(max==-1){
            return 0;
        }else{
            return max;
        }
    }
    /**
     * Values of 0.1 or below are ignored, so this setter cannot put max back to -1 or to zero.
     */
    public void setMax(double n){ 
        if (n >.1)
            max=n;
    }

    public double getMin(){
        if(min == -1){
            return 0;
        }else{
            return min;
        }
    }

    public void setMin(double n){ 
        if (n>.1)
            min=n;
    }

    public double getTotal(){
        return(total);
    }
    public void setTotal(double s){
        total=s;
    }

    public void process(double val) {
        values.add(new Double(val));
        total += val;
        count++;

        if (max==-1 || max < val)
            max=val;
        if (min==-1 || min > val)
            min=val;
    }

    /**
     * Only total and count change, so the mean includes this value but min, max and the histogram
     * do not.
     */
    public void processQuick(double val) {
        total += val;
        count++;
    }
    public double getMean(){
        if(count == 0){ 
            return 0.0;
        }
        return (double)(total/count);
    }

    // totalsquared is only filled in by getHistogram(double)
    public double getStdDev(){
        double ret = getMean();

        // Computes sqrt((sum of squares - count*mean^2)/count); for values 2 and 4 the mean is 3
        // and totalsquared is 20, so (20-18)/2 = 1 and the result is 1.
        ret = ret*ret*(count);
        ret = totalsquared - ret;
        ret = ret/count;

        ret = Math.sqrt(ret);
        return(ret);
    }

    public TreeMap getHistogram(double interval){
        TreeMap ret = new TreeMap();
        Iterator it = values.iterator();
        totalsquared=0;
        while(it.hasNext()){
            Double d = (Double)it.next();
            double val = d.doubleValue();
            totalsquared += val*val;
            // Bins start at multiples of the interval: with interval 5 a value of 17 gives
            // floor(3.4)*5 = 15 and counts toward the 15 bin.
            double bin = Math.floor(val/interval)*interval;
            Double binObj = new Double(bin);
            Integer histObj = (Integer)ret.get(binObj);
            if(histObj == null){
                ret.put(binObj,new Integer(1));
            }else{
                ret.put(binObj,new Integer(histObj.intValue()+1));
            }
        }
        return ret;
    }

    public TreeMap getHistogram(){
        // Half the sample count, truncated to an int and capped at 25; for example 40 samples over
        // the range 0..100 give 20 bins and an initial interval of 5.
        int numBins = (int)Math.min(count/2.0,25);
        log.info(new StringBuilder("Number of Bins: ").append(numBins).toString());

        interval=(max-min)/numBins;

        log.info(new StringBuilder("Initial Interval: ").append(interval).toString());

        int mulcount=0;

        // round the interval down to 1, 2 or 5 times a power of ten
        while(interval > 0 && interval < 1.0){
            interval *=10.0;
            mulcount--;
        }
        while(interval > 10.0){
            interval /=10.0;
            mulcount++;
        }

        // In that example 5.0 is not above 5 but is above 2, so the width becomes 2.0; an initial
        // 37 is scaled to 3.7 with mulcount 1 and ends as 20.
        if(interval > 5.0){
            interval = 5.0;
        }else if(interval > 2.0){
            interval=2.0;
        }else{
            interval=1.0;
        }
        interval *= Math.pow(10.0,mulcount);

        log.info(new StringBuilder("Interval set to ").append(interval).toString());

        return(getHistogram(interval));
    }

    public String toString(){
        return(""+total+" "+min+" "+getMean()+" "+max+" "+count);
    }

    public ValueSet getAnswered(){
        return answered;
    }

    public void setAnswered(ValueSet s){
        answered = s; 
    }

    public ValueSet getUnanswered(){
        return unanswered;
    }

    public void setUnanswered(ValueSet s){
        unanswered = s; 
    }



}
