/*
 * Static helpers: compare matches two strings by their text before the first "AT", and sleep
 * pauses the current thread, restoring its interrupt flag if interrupted.
 */
package br.com.britetia.integration.facial.hikvision.module.service.helper;

public final class HikvisionHelper {

    private HikvisionHelper() {
    }

    public static boolean compare(String department, String keyAccessId) {
        if (department == keyAccessId)
            return true;

        if (department == null || keyAccessId == null)
            return false;

        // Example: "D1AT5" and "D1AT9" both cut to "D1" and match; if either string lacks "AT",
        // the result is false unless the first check already matched.
        if (department.contains("AT") && keyAccessId.contains("AT")) {
            return department.substring(0, department.indexOf("AT"))
                    .equals(keyAccessId.substring(0, keyAccessId.indexOf("AT")));
        }
        return false;
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
