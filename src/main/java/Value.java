/**
 * Holds one reading: a numeric value with the latitude and longitude it was taken at, plus the
 * cluster index that setCluster records. distance passes only val to Kmeans.distanceCentroid, so
 * the coordinates never affect clustering and appear only in toString.
 */
public class Value {

    private double val;
    private double latitude;
    private double longitude;
    private int cluster;

    public Value(double val, double latitude, double longitude) {
        this.val = val;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    protected static double distance(Value value, double centroid) {
        return Kmeans.distanceCentroid(value.getVal(), centroid);
    }

    public double getVal() {
        return val;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setCluster(int cluster) {
        this.cluster = cluster;
    }

    @Override
    public String toString() {
        return "Value: " + val + " (Latitude: " + latitude + ", Longitude: " + longitude + ")";
    }
}
