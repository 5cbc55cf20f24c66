/*
 * Holds a minimum and maximum temperature plus a step, all private doubles.
 */
package tellaVo;

public final class TemperatureRange {

    private double minTemperature;
    private double maxTemperature;

    private double temperatureStep;
}
