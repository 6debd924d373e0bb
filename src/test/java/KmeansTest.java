/*
 * Each test writes a values.json of entries, runs Kmeans through main or executeKmean, and reads
 * kmean.json back. It then checks that every entry lands in one of three clusters with its
 * per-hour value, that centroids are ordered means, and how failed and repeated runs treat the
 * output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the clustering in the working directory (target/, set in pom.xml). The starting centroids
 * are random, so only what holds whatever the start is asserted.
 */
public class KmeansTest {

    // Latitude, Battery_consumption, Counter, and the per-hour value expected for them.
    private static final double[][] ENTRIES = {
        {1.0, 1.5, 1, 6.0}, {2.0, 3.2, 2, 6.4},
        {3.0, 4.0, 1, 16.0}, {4.0, 8.4, 2, 16.8},
        {5.0, 6.5, 1, 26.0}, {6.0, 20.1, 3, 26.8}};

    @Before
    public void removeFiles() {
        // Runs before each test so that a kmean.json left by an earlier test cannot satisfy a
        // check; delete just returns false when the file is absent.
        new File("values.json").delete();
        new File("kmean.json").delete();
    }

    private static void writeValues(double[][] entries) throws IOException {
        StringBuilder json = new StringBuilder("{\"jdoe\": [");
        for (int i = 0; i < entries.length; i++) {
            // The comma goes in only from the second entry on. Longitude is latitude + 0.5, and
            // Counter is written as an integer. For example, {1.0, 1.5, 1} becomes {"Latitude":
            // 1.0, "Longitude": 1.5, "Battery_consumption": 1.5, "Counter": 1}.
            json.append(i > 0 ? "," : "").append("{\"Latitude\": ").append(entries[i][0])
                    .append(", \"Longitude\": ").append(entries[i][0] + 0.5)
                    .append(", \"Battery_consumption\": ").append(entries[i][1])
                    .append(", \"Counter\": ").append((long) entries[i][2]).append("}");
        }
        try (FileWriter fw = new FileWriter("values.json")) {
            fw.write(json.append("]}").toString());
        }
    }

    private static JSONObject readKmean() throws Exception {
        try (FileReader reader = new FileReader("kmean.json")) {
            return (JSONObject) new JSONParser().parse(reader);
        }
    }

    private static JSONArray values(JSONObject kmean, int cluster) {
        return (JSONArray) ((JSONObject) kmean.get("cluster" + cluster)).get("values");
    }

    private static double centroid(JSONObject kmean, int cluster) {
        // json-simple parses a number with a decimal point as Double, which this cast unboxes.
        return (double) ((JSONObject) kmean.get("cluster" + cluster)).get("centroid");
    }

    // Latitude to per-hour value of every entry in kmean.json; an entry written twice fails.
    private static Map<Double, Double> perHourByLatitude(JSONObject kmean) {
        Map<Double, Double> found = new HashMap();
        for (int k = 0; k < 3; k++) {
            for (Object o : values(kmean, k)) {
                JSONObject entry = (JSONObject) o;
                // An empty object is treated as a placeholder in a cluster that has no values.
                if (!entry.isEmpty()) {
                    // put returns the previous value for that latitude, so a non-null result means
                    // the same entry was written twice. In the output, Battery_consumption holds
                    // the per-hour value.
                    assertNull(found.put((Double) entry.get("Latitude"), (Double) entry.get("Battery_consumption")));
                }
            }
        }
        return found;
    }

    @Test
    public void mainClustersEveryEntryAroundSortedMeanCentroids() throws Exception {
        writeValues(ENTRIES);
        // Several runs, so that an unsorted output is not hidden by a start that happens to be in
        // order.
        for (int run = 0; run < 10; run++) {
            Kmeans.main(new String[0]);
            JSONObject kmean = readKmean();

            Map<Double, Double> found = perHourByLatitude(kmean);
            // Each expected value equals consumption × 60 / (15 × counter). For example, 3.2 with
            // counter 2 gives 3.2 × 60 / 30 = 6.4, and 20.1 with counter 3 gives 26.8.
            assertEquals(ENTRIES.length, found.size());
            for (double[] entry : ENTRIES) {
                assertEquals(entry[3], found.get(entry[0]), 1e-9);
            }

            // Must hold whatever random centroids the run started from.
            assertTrue(centroid(kmean, 0) <= centroid(kmean, 1) && centroid(kmean, 1) <= centroid(kmean, 2));
            for (int k = 0; k < 3; k++) {
                JSONArray list = values(kmean, k);
                if (((JSONObject) list.get(0)).isEmpty()) {
                    continue;
                }
                double sum = 0;
                for (Object o : list) {
                    double val = (double) ((JSONObject) o).get("Battery_consumption");
                    sum += val;
                    for (int j = 0; j < 3; j++) {
                        // Each value must be at least as close to its own centroid as to the other
                        // two; ties pass.
                        assertTrue(Math.abs(val - centroid(kmean, k)) <= Math.abs(val - centroid(kmean, j)));
                    }
                }
                // A centroid is the mean of its values. For example, a cluster holding 6.0 and 6.4
                // must have centroid 6.2.
                assertEquals(sum / list.size(), centroid(kmean, k), 1e-9);
            }
        }
    }

    @Test
    public void perHourConsumptionCountsFifteenMinutesPerCount() {
        // 30.0 over 2 counts of 15 minutes is 30 in 30 minutes, which is 60 per hour.
        assertEquals(60.0, new Kmeans().calculateBatteryConsumptionPerHour(15.0, 30.0, 2), 0.0);
    }

    // The run must stop with an exception and leave the kmean.json of the previous run as it was.
    private static void assertRunFailsAndKeepsOutput(String kmean) throws Exception {
        try {
            new Kmeans().executeKmean();
            // fail throws an AssertionError, which the RuntimeException handler below does not
            // catch.
            fail();
        } catch (RuntimeException expected) {
            // The file is compared byte for byte with the earlier output.
            assertEquals(kmean, new String(Files.readAllBytes(Paths.get("kmean.json"))));
        }
    }

    /**
     * A run that hangs on bad input fails after 10 seconds instead of blocking the build.
     */
    @Test(timeout = 10000)
    public void unreadableValuesOrZeroCounterStopTheRunAndKeepTheOutput() throws Exception {
        writeValues(ENTRIES);
        // This successful run produces the reference output that each failing run must leave
        // untouched.
        new Kmeans().executeKmean();
        String kmean = new String(Files.readAllBytes(Paths.get("kmean.json")));

        // The first entry has counter 0.
        writeValues(new double[][] {{9.0, 2.5, 0, 0.0}, {8.0, 2.5, 1, 10.0}});
        assertRunFailsAndKeepsOutput(kmean);

        try (FileWriter fw = new FileWriter("values.json")) {
            // The file is valid JSON, but its only key differs from the one writeValues uses.
            fw.write("{\"other\": []}");
        }
        assertRunFailsAndKeepsOutput(kmean);

        new File("values.json").delete();
        assertRunFailsAndKeepsOutput(kmean);
    }

    @Test
    public void secondRunReplacesTheFirstRunsOutput() throws Exception {
        // Reusing one instance checks that nothing kept from the first run carries into the
        // second.
        Kmeans kmeans = new Kmeans();
        writeValues(ENTRIES);
        kmeans.executeKmean();
        writeValues(new double[][] {{9.0, 2.5, 1, 10.0}});
        kmeans.executeKmean();

        Map<Double, Double> found = perHourByLatitude(readKmean());
        // Only the single new entry remains, so nothing from the six earlier entries survives.
        assertEquals(1, found.size());
        assertEquals(10.0, found.get(9.0), 1e-9);
    }
}
