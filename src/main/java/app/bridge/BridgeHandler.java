/*
 * Declares the operations a host must implement to serve bridge calls from a mini-app. Every
 * method returns void, so a host delivers any result by its own means. Most query and storage
 * methods take a requestId string first, while UI commands such as showAlert or setTabBar take a
 * single parameter object.
 */
package app.bridge;

import sdk.internal.bridge.params.ActionSheet;
import sdk.internal.bridge.params.AppParams;
import sdk.internal.bridge.params.ErrorInfo;
import sdk.internal.bridge.params.HapticFeedback;
import sdk.internal.bridge.params.ImageRequest;
import sdk.internal.bridge.params.LocationParams;
import sdk.internal.bridge.params.NavigationRequest;
import sdk.internal.bridge.params.ShowOptions;
import sdk.internal.bridge.params.TabBar;

import com.garmevia.js.params.CustomEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Commands that the mini-app JS bridge passes on to its host.
 */
public interface BridgeHandler {

    void navigate(@NotNull NavigationRequest request);

    void getToken(@NotNull String requestId);

    void clearToken(@NotNull String requestId);

    /**
     * Unlike getToken and clearToken, this takes the token itself and no requestId.
     */
    void saveToken(@NotNull String token);

    /**
     * Index and count are plain ints with no range checked here.
     */
    void getStorageRange(@NotNull String requestId, int index, int count);

    void setActionButtons(@NotNull ImageRequest buttons);

    /**
     * The value is typed Object, so an implementation must cope with whatever type the bridge
     * passes in.
     */
    void setStorageValue(@NotNull String requestId, @NotNull String key, @NotNull Object value);

    /**
     * The keys array must be non-null but may be empty.
     */
    void getStorageKeys(@NotNull String requestId, @NotNull String[] keys);

    void removeStorageValue(@NotNull String requestId, @NotNull String key);

    void dispatchEvent(@NotNull CustomEvent event);

    void requestLocation(@NotNull String requestId);

    void setNavigationBar(@NotNull AppParams params);

    void copyToClipboard(@NotNull String requestId, @NotNull String data);

    /**
     * One flag both shows and hides the loading indicator, and no requestId is passed.
     */
    void showLoading(boolean show);

    void readClipboard(@NotNull String requestId);

    void clearStorage(@NotNull String requestId);

    void getSystemInfo(@NotNull String requestId);

    /**
     * Takes no arguments, like close and getAppInfo.
     */
    void openQrCodeReader();

    void close();

    void chooseLocation(@NotNull String requestId);

    void showConfirmBox(@NotNull ShowOptions options);

    void showAlert(@NotNull ErrorInfo params);

    void showActionSheet(@NotNull ActionSheet options);

    void haptic(@NotNull HapticFeedback feedback);

    void openLocation(@NotNull LocationParams location);

    void getAppInfo();

    /**
     * The list must be non-null, but nothing here checks its size or the strings inside it.
     */
    void showImages(@NotNull List<String> images);

    void setTabBar(@NotNull TabBar tabBar);

}
