/*
 * Handles erase-device request events asynchronously and reports every outcome as an
 * EraseDeviceResponseEvent with a status and percent. When the REST-call flag is off, it answers
 * once with notImplemented at 0 % and touches no device. Otherwise, unless LoginService reports
 * the request as having an offline channel, it works on each channel in LoginService's channel map
 * whose id is in the request. For each one it reads the device's delete-all progress. Depending on
 * that status it forwards an error, starts a new delete, or keeps polling a running one. The
 * per-channel work runs on a parallel stream but is serialized by one instance lock.
 */
package br.com.britetia.integration.facial.hikvision.module.service;

import br.com.britetia.integration.facial.hikvision.module.config.Constants;
import br.com.britetia.integration.facial.hikvision.module.event.EraseDeviceRequestEvent;
import br.com.britetia.integration.facial.hikvision.module.event.EraseDeviceResponseEvent;
import br.com.britetia.integration.facial.hikvision.module.service.client.EraseDeviceServiceClient;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ConfigRequestDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.ControllerInfo;
import br.com.britetia.integration.facial.hikvision.module.service.dto.EraseDeviceResponseDTO;
import br.com.britetia.integration.facial.hikvision.module.service.dto.HikvisionUserInfoDetailDeleteProcess;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class EraseDeviceService {
    private static final Logger log = LoggerFactory.getLogger(EraseDeviceService.class);
    private final EventPublisherService eventPublisherService;
    private final EraseDeviceServiceClient eraseDeviceServiceClient;
    /**
     * Each parallel-stream worker takes this lock for the whole check, erase and poll of one
     * channel, so only one device is worked on at a time across all requests handled by this bean.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Guard for the destructive delete-all REST call. Defaults to off; the request
     * is acknowledged with a {@code notImplemented} progress event instead. Enable explicitly via
     * {@code application.erase-users.rest-call-enabled=true}.
     */
    @Value("${application.erase-users.rest-call-enabled:false}")
    private boolean eraseUsersRestCallEnabled;
    
    public EraseDeviceService(EventPublisherService eventPublisherService, EraseDeviceServiceClient eraseDeviceServiceClient) {
    	this.eventPublisherService = eventPublisherService;
    	this.eraseDeviceServiceClient = eraseDeviceServiceClient;
    }

    @Async
    @EventListener
    public void handler(EraseDeviceRequestEvent event) {
        long init = System.currentTimeMillis();
        log.warn("Request to erase device : time={}ms, event={}", init, event);

        // A disabled flag returns before any device call, yielding exactly one event: status
        // notImplemented, percent 0.
        if (!eraseUsersRestCallEnabled) {
            publishProcess("notImplemented", 0, event.getRequest().getTxId(), event.getRequest().getControllerInfo());
            return;
        }

        // When this reports an offline channel, nothing is erased and no response event is
        // published; only the finish log runs.
        if (!LoginService.hasOffline(event.getRequest())) {
	        Map<LoginService.CommInfoDTO, ConfigRequestDTO> channelMap = LoginService.getChannelMap();
	        channelMap.values().parallelStream()
			        .filter(v-> event.getRequest().getChannelIds() != null && event.getRequest().getChannelIds().contains(v.getChannelId()))
			        .forEach(v -> {
				        lock.lock();
				        try {
				            // Status routing: error is forwarded as is; notFound or success starts
				            // a fresh delete; processing joins the polling loop. Any other status,
				            // or an empty result, publishes nothing for this channel.
				            eraseDeviceServiceClient.checkDeleteAllSubjectsProcess(v)
						        .ifPresent(process -> {
							        if ("error".equals(process.getStatus())) {
								        publishProcess(process.getStatus(), process.getPercent(), event.getRequest().getTxId(), event.getRequest().getControllerInfo());
								        return;
							        } 
							        if ("notFound".equals(process.getStatus()) || "success".equals(process.getStatus())) {
								        erase(event, v);
								        return;
							        }
							        if ("processing".equals(process.getStatus())) {
								        checkProcess(event, v);
							        }
						        });

				        } catch (Exception e) {
					        log.error("Erase device failed : commInfo={}:{}", v.getIp(), v.getPort1(), e);
					        publishError(event.getRequest().getTxId(), event.getRequest().getControllerInfo());

				        } finally {
					        // Released in finally so a failing device cannot leave the other
					        // channels blocked.
					        lock.unlock();
				        }
			        });
	        }
        
	    log.warn("Finish request to erase device : time={}ms, event={}", (System.currentTimeMillis() - init), event);
    }

    /**
     * Starts the device-side delete-all. A status code other than Constants.OK, or no response at
     * all, publishes error; otherwise it polls until the process ends.
     */
    private void erase(EraseDeviceRequestEvent event, ConfigRequestDTO config) {
    	eraseDeviceServiceClient.startDeleteAllSubjects(config)
		        .ifPresentOrElse(status -> {
			        if (!Constants.OK.equals(status.getStatusCode())) {
				        publishError(event.getRequest().getTxId(), event.getRequest().getControllerInfo());
				        return;
			        }
			        checkProcess(event, config);

		        }, () -> publishError(event.getRequest().getTxId(), event.getRequest().getControllerInfo()));
    }
    
    /**
     * Polls every 3 s while the caller holds the lock, publishing each reading it gets. It stops
     * when no process comes back, percent reaches 100, or status leaves processing. For example,
     * readings of processing/40 then processing/100 publish two events and stop after about 6 s.
     * There is no cap on the number of polls while the device keeps reporting processing below
     * 100.
     */
    private void checkProcess(EraseDeviceRequestEvent event, ConfigRequestDTO config) {
    	boolean stop = false;
        
    	do {
        	// The sleep comes before the first check, so the first progress event arrives about 3
        	// s after start. An interrupt restores the flag and returns without a final event.
        	try {Thread.sleep(3000);} catch (InterruptedException e) {Thread.currentThread().interrupt(); return;}
            
    		Optional<HikvisionUserInfoDetailDeleteProcess.UserInfoDetailDeleteProcess> existingProcess = eraseDeviceServiceClient.checkDeleteAllSubjectsProcess(config)
		            .map(process -> {
			            publishProcess(process.getStatus(), process.getPercent(), event.getRequest().getTxId(), event.getRequest().getControllerInfo());
			            return process;
		            });

            stop = ( 
            		existingProcess.isEmpty() || existingProcess.get().getPercent() >= 100 || !(existingProcess.get().getStatus().equals("processing"))
            );
        }
        while(!stop);
    }

    private void publishError(String txId, ControllerInfo controllerInfo) {
        publishProcess("error", 0, txId, controllerInfo);
    }

    /**
     * Every outcome goes out through here with the txId and controllerInfo copied from the
     * request, so listeners can tie progress to the original request.
     */
    private void publishProcess(String status, int percent, String txId, ControllerInfo controllerInfo) {
        eventPublisherService.post(new EraseDeviceResponseEvent(this, EraseDeviceResponseDTO.builder()
                .txId(txId)
                .controllerInfo(controllerInfo)
                .status(status)
                .percent(percent)
                .build()));
    }
}
