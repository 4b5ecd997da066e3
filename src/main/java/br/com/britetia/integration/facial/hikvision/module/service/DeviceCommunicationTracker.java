package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Process-scoped sink for "we just saw activity from this device" marks.
 *
 * <p>Any code path that receives evidence of a device talking to us calls
 * {@link #markSeen(LoginService.CommInfoDTO)}.
 *
 * <p>Also acts as the delayed "online" surface for channels that just came back
 * from a failed state: a mark on a channel with {@code loggedIn=false} flips it
 * to {@code true} and logs the transition.
 *
 * <p>Thread-safe. O(1) write / O(1) read. No background sweep.
 */
@Service
public class DeviceCommunicationTracker {

    private static final Logger log = LoggerFactory.getLogger(DeviceCommunicationTracker.class);

    /** Default "recently active" window for callers that do not pass one explicitly. */
    private static final long RECENT_THRESHOLD_MS = 30_000L;

    /**
     * Short debounce for the flip-to-online hot path. We only do the state
     * update + log the transition once per minute per device. Mark entries
     * themselves always advance so {@link #isRecentlyActive} remains fresh.
     */
    private static final long HOT_PATH_SKIP_WINDOW_MS = 60_000L;

    private final ConcurrentMap<LoginService.CommInfoDTO, Long> lastSeen = new ConcurrentHashMap<>();
    private final ConcurrentMap<LoginService.CommInfoDTO, Long> lastFlipCheck = new ConcurrentHashMap<>();

    /** Record "we just saw activity from this device" at the current wall-clock time. */
    public void markSeen(LoginService.CommInfoDTO device) {
        long now = System.currentTimeMillis();
        lastSeen.put(device, now);
        Long previous = lastFlipCheck.get(device);
        // A device seen for the first time always runs the flip check. Otherwise, a check at t=0
        // skips marks until t=60000, and the first mark at or after that time checks again.
        if (previous != null && (now - previous) < HOT_PATH_SKIP_WINDOW_MS) {
            return;
        }
        // Get-then-put is not atomic, so two threads marking the same device at once may both
        // reach the flip. The result is the same, but the ONLINE line may be logged twice.
        lastFlipCheck.put(device, now);
        // Devices missing from the channel map are still recorded in lastSeen, but nothing is
        // flipped for them.
        ConfigRequestDTO config = LoginService.getAllChannelMap().get(device);
        if (config != null && !config.isLoggedIn()) {
            config.setLoggedIn(true);
            log.info("Device {} marked ONLINE — communication established", device);
        }
    }

    /**
     * @return {@code true} if the device was marked within the last
     * {@link #RECENT_THRESHOLD_MS}.
     */
    public boolean isRecentlyActive(LoginService.CommInfoDTO device) {
        return isRecentlyActive(device, RECENT_THRESHOLD_MS);
    }

    /**
     * @return {@code true} if the device was marked within the given window.
     */
    public boolean isRecentlyActive(LoginService.CommInfoDTO device, long thresholdMs) {
        Long ts = lastSeen.get(device);
        // The comparison is strict, so a mark exactly thresholdMs old is not recent. This relies
        // on wall-clock time, so clock steps shift the result.
        return ts != null && (System.currentTimeMillis() - ts) < thresholdMs;
    }

    /** Remove a device entry. */
    public void evict(LoginService.CommInfoDTO device) {
        lastSeen.remove(device);
        lastFlipCheck.remove(device);
    }

    /** Current tracked-device count. */
    public int size() {
        // Counts lastSeen only. lastFlipCheck never holds a key that lastSeen lacks, because
        // markSeen writes lastSeen first and evict clears both.
        return lastSeen.size();
    }

}
