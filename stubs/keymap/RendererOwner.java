// Stand-in for the Flutter engine view that owns a renderer (renderer is null until one is attached).
package keymap;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class RendererOwner {
    public FlutterRenderer renderer;
}
