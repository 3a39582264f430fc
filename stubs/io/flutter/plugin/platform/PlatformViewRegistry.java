// Stand-in for the Flutter embedding (an engine; no registry serves it): the engine's view factories by
// view type and the views made from them. The Dart side's part (createView, disposeView) is called by
// tests and the start program; a made view is added to the attached activity's Flutter view.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flutter's PlatformViewRegistry is an interface with only registerViewFactory, where views are
 * made and disposed on requests from Dart, and this stub's createView and disposeView stand in for
 * those requests.
 */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new LinkedHashMap<>();
    final Map<Integer, PlatformView> views = new LinkedHashMap<>();
    Context context;
    ViewGroup container;

    /** Returns false, keeping the first factory, when the view type is already registered. */
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        if (factories.containsKey(viewType)) {
            return false;
        }
        factories.put(viewType, factory);
        return true;
    }

    /** Dart side: makes view id of viewType with the creation arguments args (through the factory's codec). */
    public PlatformView createView(String viewType, int id, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Unregistered platform view type: " + viewType);
        }
        if (views.containsKey(id)) {
            throw new IllegalStateException("Platform view id already in use: " + id);
        }
        Object createArgs = factory.getCreateArgsCodec() == null ? null : factory.getCreateArgsCodec().transfer(args);
        PlatformView view = factory.create(context, id, createArgs);
        if (view.getView() == null) {
            throw new IllegalStateException("PlatformView#getView() returned null for view id " + id);
        }
        views.put(id, view);
        if (container != null) {
            container.addView(view.getView());
        }
        return view;
    }

    /** Dart side: removes view id from the screen and disposes it; false when there is no such view. */
    public boolean disposeView(int id) {
        PlatformView view = views.remove(id);
        if (view == null) {
            return false;
        }
        if (container != null && view.getView() != null) {
            container.removeView(view.getView());
        }
        view.dispose();
        return true;
    }
}
