/*
 * Maps integer operation ids 1 through 9 onto the nine enum constants, one fixed id per constant,
 * through the static fromOpId switch.
 */
package tellaVo;

enum RequiredOperation {
    REQUIRED_OPERATION_RUN_SCAN, // 1
    REQUIRED_OPERATION_BURN_MATRIX, // 2
    REQUIRED_OPERATION_READ_SYSTEM_TEMP, // 3
    REQUIRED_OPERATION_READ_MATRIX, // 4
    REQUIRED_OPERATION_CLOSE, // 5
    REQUIRED_OPERATION_RESET, // 6
    REQUIRED_OPERATION_BURN_FIRMWARE, // 7
    REQUIRED_OPERATION_TEST_THERMAL_MATRIX, // 8
    REQUIRED_OPERATION_GENERIC_TEST; // 9

    public static RequiredOperation fromOpId(int opId) {

        return switch (opId) {
            case 1 -> REQUIRED_OPERATION_RUN_SCAN;
            case 2 -> REQUIRED_OPERATION_BURN_MATRIX;
            case 3 -> REQUIRED_OPERATION_READ_SYSTEM_TEMP;
            case 4 -> REQUIRED_OPERATION_READ_MATRIX;
            case 5 -> REQUIRED_OPERATION_CLOSE;
            case 6 -> REQUIRED_OPERATION_RESET;
            case 7 -> REQUIRED_OPERATION_BURN_FIRMWARE;
            case 8 -> REQUIRED_OPERATION_TEST_THERMAL_MATRIX;
            case 9 -> REQUIRED_OPERATION_GENERIC_TEST;
            // Any id outside 1 to 9, such as 0 or 10, yields null rather than an exception, so
            // callers must check the result.
            default -> null;
        };
    }
}
