/*
 * Groups two temperature ranges, one for the start and one for the end.
 */
package tellaVo;

public class ThermalTestConfig {
    private TemperatureRange startRange;

    private TemperatureRange endRange;
}
