/*
 * Module lifecycle hook that only writes a start or stop message to the log, and only when debug
 * logging is enabled for this class; it creates, holds and releases no resources.
 */
package info.magnolia.wechat;

import info.magnolia.module.ModuleLifecycle;
import info.magnolia.module.ModuleLifecycleContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WechatConnectorModule implements ModuleLifecycle {

    private static final Logger log = LoggerFactory.getLogger(WechatConnectorModule.class);

    @Override
    public void start(ModuleLifecycleContext moduleLifecycleContext) {
        if (log.isDebugEnabled()) {
            log.info("Module started!");
        }
    }

    @Override
    public void stop(ModuleLifecycleContext moduleLifecycleContext) {
        if (log.isDebugEnabled()) {
            log.info("Module stopped!");
        }
    }
}
