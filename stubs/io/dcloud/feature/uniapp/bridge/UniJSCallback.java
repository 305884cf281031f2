// Stand-in for the uni-app host SDK, which no registry serves: only what this plugin uses.
package io.dcloud.feature.uniapp.bridge;

/**
 * The page's JavaScript callback. invoke sends the last reply; invokeAndKeepAlive sends one and
 * keeps the callback for more.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
