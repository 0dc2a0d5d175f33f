/* Loads the mod jar as Fabric Loader would: a class loader over it, and the entrypoints and the client
   mixin config its fabric.mod.json names. */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Mod {
    public final URLClassLoader loader;
    private final JsonObject metadata;

    public Mod(Path jar) throws IOException {
        loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Mod.class.getClassLoader());
        try (InputStream in = loader.findResource("fabric.mod.json").openStream()) {
            metadata = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    public <T> T entrypoint(String kind, Class<T> type) throws ReflectiveOperationException {
        String name = metadata.getAsJsonObject("entrypoints").getAsJsonArray(kind).get(0).getAsString();
        return type.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance());
    }

    /** Starts the client side: the client entrypoint and the client mixins. */
    public void startClient() throws Exception {
        entrypoint("client", net.fabricmc.api.ClientModInitializer.class).onInitializeClient();
        for (JsonElement mixins : metadata.getAsJsonArray("mixins")) {
            if (mixins.getAsJsonObject().get("environment").getAsString().equals("client")) {
                Client.loadMixins(loader, mixins.getAsJsonObject().get("config").getAsString());
            }
        }
    }
}
