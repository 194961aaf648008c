// Stand-in for the APM agent's OriginMethod: the Weaver replaces every call with the original method.
package valvadex.agent.api.weaving;

public final class OriginMethod {
    private OriginMethod() {
    }

    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() reached unwoven");
    }
}
