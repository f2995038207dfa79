package app.bridge;

import app.bridge.model.ImageRequest;
import app.bridge.model.JsCallback;
import app.bridge.model.AppParams;
import app.bridge.model.NavigationRequest;
import app.bridge.model.ResultData;
import app.bridge.model.WebEventData;
import app.bridge.model.PermissionRequest;
import app.bridge.model.ShowOptions;
import app.bridge.model.ErrorInfo;

import com.garmevia.js.params.CustomEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Commands that the mini-app JS bridge passes on to its host.
 */
public interface BridgeHandler {

    void navigate(@NotNull NavigationRequest request);

    void scrollTo(@NotNull String id);

    void replaceText(@NotNull String id, @NotNull String text);

    void highlight(@NotNull String id);

    /**
     * Width and height are plain ints with no range checked here.
     */
    void resize(@NotNull String id, int width, int height);

    void showImage(@NotNull ImageRequest request);

    void putValue(@NotNull String id, @NotNull String name, @NotNull Object value);

    /**
     * The args array must be non-null but may be empty.
     */
    void invokeWithArgs(@NotNull String name, @NotNull String[] args);

    void setValue(@NotNull String key, @NotNull String value);

    void dispatchEvent(@NotNull CustomEvent event);

    void requestPermission(@NotNull PermissionRequest request);

    void applyParams(@NotNull AppParams params);

    void showToast(@NotNull String message);

    void setEnabled(boolean enabled);

    void addTag(@NotNull String tag);

    void loadUrl(@NotNull String url);

    void openPage(@NotNull String url);

    /**
     * Takes no arguments, like finish2 and reset.
     */
    void goBack2();

    void finish2();

    void log(@NotNull String message);

    void showOptions(@NotNull ShowOptions options);

    void showError(@NotNull ErrorInfo params);

    void handleEvent(@NotNull WebEventData data);

    void handleResult(@NotNull ResultData data);

    void dispatchCallback(@NotNull JsCallback callback);

    void removePage(@NotNull String url);

    void reset();

    /**
     * The list must be non-null; an empty list is allowed by the type.
     */
    void setPermissions(@NotNull List<String> permissions);

}
