/*
 * Groups battery-consumption readings into three clusters using one-dimensional k-means, then
 * writes the clusters as JSON. executeKmean sets the order of steps. init reads values.json into
 * the values list and gives each cluster a random starting centroid. calculate repeatedly clears
 * the clusters, assigns each Value to its nearest centroid through Value.distance and recomputes
 * each centroid as the mean of getVal, stopping when no centroid moves. storeKmean sorts the
 * clusters by centroid and writes kmean.json, with latitude and longitude carried into the output.
 */
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Kmeans {

    /**
     * storeKmean reads cluster indices 0, 1 and 2, so this count must be at least 3.
     */
    private int NUM_CLUSTERS = 3;
    private int NUM_POINTS = 15;
    /**
     * MIN and MAX bound the random starting centroids to the range from 5 up to, but not
     * including, 30.
     */
    private static final int MIN = 5;
    private static final int MAX = 30;

    private static final String FILE_KMEAN = "kmean.json";
    private static final String FILE_VALUES = "values.json";

    /**
     * Both lists are shared by every step and are replaced with fresh lists at the start of init,
     * so repeated runs do not add to earlier data.
     */
    private List<Value> values;
    private List<Cluster> clusters;

    public Kmeans() {

        this.values = new ArrayList();
        this.clusters = new ArrayList();

    }

    /**
     * Absolute difference between two scalars, used by calculate to measure how far a centroid
     * moved in one iteration.
     */
    protected static double distanceCentroid(double p, double centroid) {
        return Math.abs(centroid - p);
    }

    public static void main(String[] args) {

        Kmeans kmeans = new Kmeans();
        String testbidon = "{\"Latitude\": 11.2,\"Longitude\": 20.1, \"Battery_consumption\": 90.0, \"Counter\":1 }";
        kmeans.executeKmean();

    }

    /**
     * The order matters: calculate needs the values and centroids set up by init, and storeKmean
     * needs at least three clusters to exist.
     */
    public void executeKmean() {
        init();
        calculate();
        storeKmean();
    }

    public void sortCentroid() {
        // This reorders the clusters list in place by ascending centroid, so position 0 ends up
        // with the lowest centroid; the id passed to each Cluster constructor is not changed.
        Collections.sort(clusters, new Comparator<Cluster>() {
            @Override
            public int compare(Cluster c1, Cluster c2) {
                return Double.compare(c1.getCentroid(), c2.getCentroid());
            }
        });
    }

    /**
     * Converts a per-sample total into a per-hour rate, with each count covering minutePerCount
     * minutes: val 30, counter 2, 15 minutes gives 30 / 30 * 60 = 60. A zero counter throws, as
     * its Infinity or NaN would keep the centroids from ever settling.
     */
    public double calculateBatteryConsumptionPerHour(double minutePerCount, double val, long counter) {
        double result;
        if (counter == 0) {
            throw new IllegalArgumentException("Counter is 0 for Battery_consumption " + val);
        }
        result = val / (counter * minutePerCount) * 60.0;
        System.out.println("BatteryConsumption : " + result + " with counter " + counter + " and value : " + val);

        return result;
    }

    public void readValues() {
        try (FileReader reader = new FileReader(FILE_VALUES)) {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(reader);

            JSONArray info = (JSONArray) jsonObject.get("jdoe");
            double batteryConsumption;

            Iterator i = info.iterator();
            while (i.hasNext()) {

                JSONObject innerObj = (JSONObject) i.next();
                // Each count covers 15 minutes, so Battery_consumption 90.0 with Counter 1 gives
                // 90 / 15 * 60 = 360. json-simple returns integers as Long and decimals as Double,
                // so Counter must be a whole number and the other three fields must be written
                // with a decimal point, or the cast throws ClassCastException, which is not caught
                // below.
                batteryConsumption = calculateBatteryConsumptionPerHour(15.0, (double) innerObj.get("Battery_consumption"), (long) innerObj.get("Counter"));
                Value v = new Value(batteryConsumption, (double) innerObj.get("Latitude"), (double) innerObj.get("Longitude"));
                this.values.add(v);

            }

        } catch (FileNotFoundException ex) {
            throw new IllegalStateException("Cannot read " + FILE_VALUES, ex);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read " + FILE_VALUES, ex);
        } catch (ParseException ex) {
            throw new IllegalStateException("Cannot read " + FILE_VALUES, ex);
        } catch (NullPointerException ex) {
            throw new IllegalStateException("Cannot read " + FILE_VALUES, ex);
        }

        System.out.println("length " + this.values.size());
        for (Value v : this.values) {
            System.out.println(v.toString());
        }
    }

    public void storeKmean() {
        sortCentroid();

        System.out.println("");

        // Passing false overwrites any earlier kmean.json rather than appending to it.
        try (FileWriter fw = new FileWriter(FILE_KMEAN, false);
                BufferedWriter bw = new BufferedWriter(fw);
                PrintWriter out = new PrintWriter(bw)) {

            out.println("{");
            out.println("\"cluster0\" : {");
            List<Value> cluster0Values = clusters.get(0).getValues();
            out.println("\"centroid\" : " + clusters.get(0).getCentroid() + ",");
            out.println("\"values\" : [{");
            // Every record but the last ends with "},{" and the last closes with the "}]" below,
            // so the array stays valid. An empty cluster writes "[{" then "}]", giving a
            // one-element array holding an empty object.
            if (cluster0Values.size() > 0) {
                for (int i = 0; i < cluster0Values.size() - 1; i++) {
                    out.println("\"Latitude\" : " + cluster0Values.get(i).getLatitude() + ",");
                    out.println("\"Longitude\" : " + cluster0Values.get(i).getLongitude() + ",");
                    out.println("\"Battery_consumption\" : " + cluster0Values.get(i).getVal());
                    out.println("},\n{");

                }
                out.println("\"Latitude\" : " + cluster0Values.get(cluster0Values.size() - 1).getLatitude() + ",");
                out.println("\"Longitude\" : " + cluster0Values.get(cluster0Values.size() - 1).getLongitude() + ",");
                out.println("\"Battery_consumption\" : " + cluster0Values.get(cluster0Values.size() - 1).getVal());

            }
            out.println("}]");
            out.println("},");
            out.println("\"cluster1\" : {");

            //cluster 1
            out.println("\"centroid\" : " + clusters.get(1).getCentroid() + ",");
            out.println("\"values\" : [{");

            List<Value> cluster1Values = clusters.get(1).getValues();
            if (cluster1Values.size() > 0) {
                for (int i = 0; i < cluster1Values.size() - 1; i++) {
                    out.println("\"Latitude\" : " + cluster1Values.get(i).getLatitude() + ",");
                    out.println("\"Longitude\" : " + cluster1Values.get(i).getLongitude() + ",");
                    out.println("\"Battery_consumption\" : " + cluster1Values.get(i).getVal());
                    out.println("},\n{");
                }
                out.println("\"Latitude\" : " + cluster1Values.get(cluster1Values.size() - 1).getLatitude() + ",");
                out.println("\"Longitude\" : " + cluster1Values.get(cluster1Values.size() - 1).getLongitude() + ",");
                out.println("\"Battery_consumption\" : " + cluster1Values.get(cluster1Values.size() - 1).getVal());

            }
            out.println("}]");
            out.println("},");

            //cluster2
            out.println("\"cluster2\" : {");
            out.println("\"centroid\" : " + clusters.get(2).getCentroid() + ",");
            out.println("\"values\" : [{");

            List<Value> cluster2Values = clusters.get(2).getValues();
            if (cluster2Values.size() > 0) {
                for (int i = 0; i < cluster2Values.size() - 1; i++) {
                    out.println("\"Latitude\" : " + cluster2Values.get(i).getLatitude() + ",");
                    out.println("\"Longitude\" : " + cluster2Values.get(i).getLongitude() + ",");
                    out.println("\"Battery_consumption\" : " + cluster2Values.get(i).getVal());
                    out.println("},\n{");
                }
                out.println("\"Latitude\" : " + cluster2Values.get(cluster2Values.size() - 1).getLatitude() + ",");
                out.println("\"Longitude\" : " + cluster2Values.get(cluster2Values.size() - 1).getLongitude() + ",");
                out.println("\"Battery_consumption\" : " + cluster2Values.get(cluster2Values.size() - 1).getVal());
            }
            out.println("}]");
            out.println("}");
            out.println("}");

        } catch (IOException e) {
            // write errors are ignored
        }

    }

    /**
     * readValues runs before the centroids are seeded, so a read failure throws
     * IllegalStateException before any cluster exists.
     */
    public void init() {
        this.values = new ArrayList();
        this.clusters = new ArrayList();
        readValues();

        //Create Clusters
        //Set Random Centroids
        for (int i = 0; i < NUM_CLUSTERS; i++) {
            Cluster cluster = new Cluster(i);
            Random r = new Random();
            // nextDouble is in [0, 1), so a draw of 0.4 gives 5 + 25 * 0.4 = 15.
            double centroid = MIN + ((MAX - MIN) * r.nextDouble());

            cluster.setCentroid(centroid);
            this.clusters.add(cluster);
        }

        System.out.println("Initial state : \n");
        plotClusters();
        System.out.println("All the generated Points: \n");
        for (Value p : this.values) {
            System.out.println(p);
        }
        System.out.println("\n");

    }

    private void plotClusters() {

        for (int i = 0; i < NUM_CLUSTERS; i++) {

            Cluster c = clusters.get(i);
            c.plotCluster();
        }

    }

    public void calculate() {
        boolean finish = false;
        int iteration = 0;

        // Iterate until the centroids stop moving
        while (!finish) {
            //clear all existing clusters

            clearClusters();
            // The old centroids are captured before this iteration's assignment, so they can be
            // compared after calculateCentroids updates them.
            List lastCentroids = getCentroids();

            //Assign points to the closer cluster
            assignCluster();

            //calculate new centroids.
            calculateCentroids();

            iteration++;

            List currentCentroids = getCentroids();

            //Calculates total distance between new and old Centroids
            double distance = 0;
            // Movement is the sum of absolute shifts. For example, centroids 10, 20 and 25 moving
            // to 12, 20 and 24 give 2 + 0 + 1 = 3, so the loop runs again.
            for (int i = 0; i < lastCentroids.size(); i++) {
                distance += Kmeans.distanceCentroid((double) lastCentroids.get(i),
                        (double) (currentCentroids.get(i)));
            }
            System.out.println("#################");
            System.out.println("Iteration: " + iteration);
            System.out.println("Centroid distances: " + distance);

            plotClusters();

            // The loop ends only when the total is exactly zero, meaning every centroid kept its
            // exact previous value.
            if (distance == 0) {
                finish = true;
            }
        }
    }

    private void clearClusters() {
        for (Cluster cluster : this.clusters) {
            cluster.clear();
        }
    }

    private List getCentroids() {

        List centroids = new ArrayList(NUM_CLUSTERS);

        for (Cluster cluster : this.clusters) {
            centroids.add(cluster.getCentroid());
        }
        return centroids;
    }

    private void assignCluster() {
        // min restarts at Double.MAX_VALUE for each value, so the first finite distance always
        // replaces it. A strict less-than keeps the lowest index when two centroids are equally
        // near.
        double max = Double.MAX_VALUE;
        double min = max;
        int cluster = 0;
        double distance = 0.0;

        for (Value value : this.values) {
            min = max;
            for (int i = 0; i < NUM_CLUSTERS; i++) {

                Cluster c = clusters.get(i);
                distance = Value.distance(value, c.getCentroid());

                if (distance < min) {
                    min = distance;
                    cluster = i;
                }
            }
            // The value is recorded with the cluster's list index at this moment, then added to
            // that cluster's list.
            value.setCluster(cluster);
            clusters.get(cluster).addValue(value);

        }
    }

    private void calculateCentroids() {
        for (Cluster cluster : this.clusters) {
            double sumX = 0;
            List<Value> list = cluster.getValues();
            int n_points = list.size();

            for (Value value : list) {
                sumX += value.getVal();
            }

            // A cluster that drew no values keeps its previous centroid instead of dividing by
            // zero. For example, values 10 and 20 move a centroid to 15.
            if (n_points > 0) {
                double newX = sumX / n_points;
                cluster.setCentroid(newX);
            }

        }
    }

}
