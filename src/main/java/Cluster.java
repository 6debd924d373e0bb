/*
 * Holds one cluster: its id, a centroid and the values assigned to it. The centroid reads 0.0
 * until setCentroid is called. clear empties the values but keeps the centroid, so a caller can
 * reassign values around the current centroid and then recompute it.
 */
import java.util.ArrayList;
import java.util.List;

public class Cluster {

    private int id;
    private double centroid;
    private List<Value> values;

    public Cluster(int id) {
        this.id = id;
        // Starts empty, so getValues returns an empty list until addValue is called.
        this.values = new ArrayList();
    }

    public double getCentroid() {
        return centroid;
    }

    public void setCentroid(double centroid) {
        this.centroid = centroid;
    }

    public List<Value> getValues() {
        return values;
    }

    public void addValue(Value value) {
        this.values.add(value);
    }

    public void clear() {
        this.values.clear();
    }

    /**
     * Writes to standard output: id, centroid, then each value on its own line through
     * Value.toString.
     */
    public void plotCluster() {
        System.out.println("[Cluster: " + id + "]");
        System.out.println("[Centroid: " + centroid + "]");
        System.out.println("[Values: ");
        for (Value v : values) {
            System.out.println(v);
        }
        System.out.println("]");
    }
}
