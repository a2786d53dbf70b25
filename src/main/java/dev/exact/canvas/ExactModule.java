/*
 * Base for modules that answer JSON calls: later replies with whatever call returns, and call
 * throws NoModuleCall unless overridden. The context is taken once, at construction, from
 * ModuleSession.Companion.constructionContext().
 */
package dev.exact.canvas;

import org.json.JSONObject;

public abstract class ExactModule {
    private final ExactModuleContext context;

    public final ExactModuleContext getContext() {
        return this.context;
    }

    public void later(JSONObject call, ExactReply reply) {
        reply.send(this.call(call));
    }

    public JSONObject call(JSONObject call) {
        throw new NoModuleCall();
    }

    public void destroy() {
    }

    public void app(ExactApp name) {
    }

    public ExactModule() {
        this.context = ModuleSession.Companion.constructionContext();
    }
}
