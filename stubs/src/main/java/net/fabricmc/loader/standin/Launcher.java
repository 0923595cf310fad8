// Stand-in for Fabric Loader: as a -javaagent it applies the mixin configs named in each
// fabric.mod.json on the class path through the real Sponge Mixin, and startClient() runs the
// "client" entrypoints named there.
package net.fabricmc.loader.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    private Launcher() {}

    public static void premain(String arguments, Instrumentation instrumentation) throws IOException {
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : mods()) {
            if (!mod.has("mixins")) continue;
            // Each entry is read as a config name. Fabric Loader also accepts an object naming a
            // config and an environment, which throws here.
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        // Created only now: a transformer made while Mixin offers its factory stays in the PREINIT
        // phase and applies nothing.
        IMixinTransformer transformer = MixinServiceStandIn.factory.createTransformer();
        ClassLoader application = ClassLoader.getSystemClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(
                ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != application || name.startsWith("org/spongepowered/")
                    || name.startsWith("org/objectweb/") || name.startsWith("com/google/")) return null;
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable failure) {
                    // The JVM drops what a transformer throws without a word.
                    failure.printStackTrace();
                    throw failure;
                }
            }
        });
    }

    /** Runs the "client" entrypoints; an object entrypoint (a Kotlin object) is its INSTANCE. */
    public static void startClient() throws IOException, ReflectiveOperationException {
        // Only "client" entrypoints run here, whereas Fabric Loader runs the "main" ones before
        // them.
        for (JsonObject mod : mods()) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
                Class<?> type = Class.forName(entry.isJsonObject()
                    ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                Object instance;
                try {
                    instance = type.getField("INSTANCE").get(null);
                } catch (NoSuchFieldException notAnObject) {
                    instance = type.getConstructor().newInstance();
                }
                ((ClientModInitializer) instance).onInitializeClient();
            }
        }
    }

    private static List<JsonObject> mods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(new JsonParser().parse(reader).getAsJsonObject());
            }
        }
        return mods;
    }
}
