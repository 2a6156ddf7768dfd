/*
 * Estimates a present odometer value from samples that pair an input reading with an output
 * reading. estimate copies the samples, lets removeOutliers drop the worst-fitting ones by
 * refitting with fitLine, fits a least-squares line to the rest with fitLineDuplicate, and applies
 * output = slope × input + intercept to the given odometer. An empty list, a non-positive or NaN
 * fit, or a negative result each switch to a simpler value.
 */
package com.solnonia.vtlib.history;

import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.preferences.AppPreferences;

import java.util.ArrayList;

/**
 * Estimates what the odometer reading should be at the present moment,
 * using the best fit line of the samples after dropping outliers.
 */
public class OdometerEstimator {
    /**
     * Written by each removeOutliers pass; being static, they hold values from the latest pass of
     * any call.
     */
    private static Sample worstPoint;
    private static Sample bestPoint;
    /**
     * Read once when the class is initialized, so VtApplication must already have its instance and
     * component before this class is first used.
     */
    private static AppComponent appComponent = VtApplication.getInstance().getAppComponent();


    /**
     * A fitted line: output = slope × input + intercept. The intercept has no setter; estimate
     * assigns the field directly.
     */
    public static class Regression {
        double slope, intercept;
        public Regression(double slope, double intercept) {
            this.slope = slope;
            this.intercept = intercept;
        }

        public double getSlope() {
            return slope;
        }

        public void setSlope(double slope) {
            this.slope = slope;
        }

        public double getIntercept() {
            return intercept;
        }
    }

    /**
     * One calibration point; residual is scratch space that removeOutliers overwrites with the
     * total error left when this point is excluded.
     */
    public static class Sample {

        double input;
        double output;
        double residual;

        public double getInput() {
            return input;
        }

        public void setInput(double input) {
            this.input = input;
        }

        public double getOutput() {
            return output;
        }

        public void setOutput(double output) {
            this.output = output;
        }
    }


    /**
     * The caller's list keeps its contents, but the residual field of its Sample objects is
     * overwritten.
     */
    public static double estimate(ArrayList<Sample> samples, double originalOdo) {
    	
        SessionManager appSettings;
        AppPreferences preferencesManager;
    	
        // If noone has set a good odometer reading yet then fall back to the
        // last known odometer of the asset
        if (samples.size() < 1) {
            appSettings = appComponent.getApplicationState();
            preferencesManager = appComponent.getPreferencesManager();
            if (preferencesManager.getOdometerAssetId() != null) {
                long assetId = preferencesManager.getOdometerAssetId();
                if (appSettings.getAssetStatus(assetId) != null) {
                    double lastGoodOdo = appSettings.getAssetStatus(assetId).getTotalOdometerKm();
                    // Zero, a negative value or a missing asset status falls through to return
                    // originalOdo.
                    if (lastGoodOdo > 0) return lastGoodOdo;
                }
            }
        } else {
        	
        	//Make a duplicate
        	ArrayList<Sample> hopefullyGoodSamples2 = new ArrayList<Sample>();
        	hopefullyGoodSamples2.addAll(samples);
        	
            // removeOutliers removes from the copy; for 8 samples it keeps 6, and 3 or fewer are
            // kept whole.
            ArrayList<Sample> hopefullyGoodSamples = removeOutliers(hopefullyGoodSamples2, samples);


            Regression fit = fitLineDuplicate(hopefullyGoodSamples);
        	            
            // Adjust the slope to 1 if needed
            if (fit.getSlope() <= 0) {
            	// A non-positive slope would make the estimate fall as originalOdo rises; the slope
            	// is replaced and the intercept becomes the mean offset of the kept samples. A NaN
            	// slope fails this test and is handled below.
            	fit.setSlope(1);
            	double offset = 0;
            	for (Sample s : hopefullyGoodSamples) offset += s.getOutput() - s.getInput();
            	fit.intercept = offset / hopefullyGoodSamples.size();
            }
            
            double estimate = (fit.slope * originalOdo) + fit.intercept;

            if (samples.size()>0) {
                // One kept sample makes the fit compute 0 / 0, giving NaN; the estimate then adds
                // that sample's output − input offset to originalOdo.
                if (Double.isNaN(fit.slope) || Double.isNaN(fit.intercept) ) {
                	if (hopefullyGoodSamples.size() > 0){
                		estimate = originalOdo + hopefullyGoodSamples.get(hopefullyGoodSamples.size() - 1).getOutput() - hopefullyGoodSamples.get(hopefullyGoodSamples.size() - 1).getInput();
                	}
                	else {
                		estimate = originalOdo + samples.get(samples.size() - 1).getOutput() - samples.get(samples.size() - 1).getInput();
                	}
                } else if (estimate < 0.0) {
                	estimate = originalOdo;
                }
            } else {
            	estimate = originalOdo;
            }
            return estimate;
        }
        return originalOdo;
    }


    /**
     * Removes one sample per recursive pass until size − 1 is below 0.75 × the caller's full
     * count. Example: 8 samples give a limit of 6, so passes run at sizes 8 and 7 and 6 remain; 4
     * samples lose one.
     */
    private static ArrayList<Sample> removeOutliers(ArrayList<Sample> hopefullyGoodSamples, ArrayList<Sample> samples) {

        // Outliers may make up 25% of our data set
        double threshold = 0.75;
        int outliers = hopefullyGoodSamples.size() - 1;
        if (outliers < samples.size() * threshold) return hopefullyGoodSamples;

    	worstPoint = hopefullyGoodSamples.get(0);
    	bestPoint = hopefullyGoodSamples.get(0);
        for (int i = 0; i<hopefullyGoodSamples.size(); i++) {
            Sample err = hopefullyGoodSamples.get(i);

            // Remove the errpoint and fit a line
            ArrayList<Sample> goodSamples = new ArrayList<Sample>();
            goodSamples.addAll(hopefullyGoodSamples);
            goodSamples.remove(i);
            Regression fit = fitLine(goodSamples);

            // Now go compute the cumulative error
            err.residual = 0;
            for (int j=0;j<goodSamples.size();j++) {
                Sample sample = goodSamples.get(j);
                double expected = fit.getSlope() * sample.input + fit.getIntercept();
                double difference = Math.abs(sample.getOutput() - expected);
                err.residual += difference;
            }

            // Now find the worst point
            if (err.residual > worstPoint.residual) worstPoint = err;
            // Each residual is set before it is compared, including bestPoint's at i = 0; on ties
            // the earlier sample is kept.
            if (err.residual < bestPoint.residual) bestPoint = err;
        }
        // The point whose removal leaves the smallest error is dropped
        hopefullyGoodSamples.remove(bestPoint);
        return removeOutliers(hopefullyGoodSamples, samples);
    }

    /**
     * Least-squares fit with the slope's numerator and denominator both negated. Example: (0, 10)
     * and (10, 20) give m = (150 − 200) / (50 − 100) = 1 and b = (30 − 10) / 2 = 10.
     */
    private static Regression fitLine(ArrayList<Sample> samples) {
        double sum_x = 0;
        double sum_y = 0;
        double sum_xy = 0;
        double sum_xx = 0;
        int n = samples.size();

        for (Sample sample : samples) {
            sum_x += sample.input;
            sum_y += sample.output;
            sum_xy += sample.input * sample.output;
            sum_xx += sample.input * sample.input;
        }

        // With one sample, or all inputs equal, the denominator is zero and m becomes NaN or
        // infinite.
        double m = (sum_x * sum_y / n - sum_xy) / (sum_x * sum_x / n - sum_xx);
        double b = (sum_y - m * sum_x)/n;
        return new Regression(m,b);
    }

    /**
     * Same arithmetic as fitLine, applied to the kept samples.
     */
    private static Regression fitLineDuplicate(ArrayList<Sample> samples) {
        double sum_x = 0;
        double sum_y = 0;
        double sum_xy = 0;
        double sum_xx = 0;
        int n = samples.size();

        for (Sample sample : samples) {
            sum_x += sample.input;
            sum_y += sample.output;
            sum_xy += sample.input * sample.output;
            sum_xx += sample.input * sample.input;
        }

        double m = (sum_x * sum_y / n - sum_xy) / (sum_x * sum_x / n - sum_xx);
        double b = (sum_y - m * sum_x)/n;
        return new Regression(m,b);
    }
}
