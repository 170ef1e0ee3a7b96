/*
 * Reads and writes InfluxDB time series through one lazily created client shared by all callers,
 * configured with the url, token and org from the yos properties. A write turns one data row into
 * a point measured by product id and tagged by device id, converting each field by a declared type
 * map. A query runs Flux text against the configured org.
 */
package common.data.db;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.query.FluxTable;
import common.YosException;
import common.data.Row;
import common.parameter.properties;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * InfluxDB 时序数据读写，bucket 为站点id
 */
public class InfluxDBConnect {
    private static InfluxDBClient client;
    private static String org;

    /**
     * Synchronized so that concurrent first calls create only one client. org is also assigned
     * here.
     */
    private static synchronized InfluxDBClient getClient() {
        if (client == null) {
            Properties yosProperties = properties.getYosProperties();
            org = yosProperties.getProperty("influx.org");
            client = InfluxDBClientFactory.create(yosProperties.getProperty("influx.url"), yosProperties.getProperty("influx.token").toCharArray(), org);
        }
        return client;
    }

    public static List<FluxTable> runSqlQuery(String siteid, String flux) throws YosException {
        try {
            // getClient() is evaluated before org is read, so org is already set on the very first
            // call.
            return getClient().getQueryApi().query(flux, org);
        } catch (Exception e) {
            throw new YosException(e);
        }
    }

    /**
     * 写入一条设备数据：measurement 为产品id，tag deviceid，按参数数据类型写字段
     */
    public static void runSqlUpdate(String siteid, long w_productid, long w_deviceid, Row dataRow, HashMap<String, String> column_type, long ts) throws YosException {
        try {
            // ts is taken as epoch milliseconds.
            Point point = Point.measurement(String.valueOf(w_productid)).addTag("deviceid", String.valueOf(w_deviceid)).time(ts, WritePrecision.MS);
            for (String key : dataRow.keySet()) {
                Object value = dataRow.get(key);
                if (value == null) {
                    continue;
                }
                String str = String.valueOf(value);
                switch (column_type.getOrDefault(key, "")) {
                    case "boolean":
                        // A number counts as true when it is non-zero; other values count as true
                        // only for "true" in any case or "1", so "yes" becomes false.
                        point.addField(key, value instanceof Number ? ((Number) value).doubleValue() != 0 : "true".equalsIgnoreCase(str) || "1".equals(str));
                        break;
                    case "int":
                    case "long":
                        // Strings go through BigDecimal, so "12.7" is written as 12 instead of
                        // failing.
                        point.addField(key, value instanceof Number ? ((Number) value).longValue() : new BigDecimal(str).longValue());
                        break;
                    case "float":
                    case "double":
                        point.addField(key, value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(str));
                        break;
                    default:
                        // Keys missing from the type map, or with any other type, are written as
                        // strings.
                        point.addField(key, str);
                }
            }
            // A row with no non-null field is skipped, because a point needs at least one field.
            // Otherwise the write goes to bucket siteid and blocks until it finishes.
            if (point.hasFields()) {
                getClient().getWriteApiBlocking().writePoint(siteid, org, point);
            }
        } catch (Exception e) {
            // Any failure, including a parse error in a field value, is rethrown as YosException.
            throw new YosException(e);
        }
    }
}
