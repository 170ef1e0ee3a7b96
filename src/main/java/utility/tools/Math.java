/*
 * Offers decimal rounding of doubles and random digit strings drawn from one shared Random.
 */
package utility.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Random;

public class Math {
    private static final Random random = new Random();

    /**
     * 四舍五入保留scale位小数
     */
    public static double round(double value, int scale) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Going through String.valueOf rounds the printed value: 2.675 becomes 2.68 here, whereas
        // new BigDecimal(2.675) would hold 2.67499… and give 2.67.
        return new BigDecimal(String.valueOf(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 生成指定位数的随机数字串
     */
    public static String random(int digits) {
        StringBuilder sb = new StringBuilder();
        // Zero or negative digits give an empty string.
        for (int i = 0; i < digits; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
