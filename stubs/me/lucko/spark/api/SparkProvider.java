// Stand-in for the spark API: the figures that StatusCommand reads, served by the stand-in server.
package me.lucko.spark.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class SparkProvider {
    public static Spark get() {
        RegisteredServiceProvider<Spark> registration = Bukkit.getServicesManager().getRegistration(Spark.class);
        if (registration == null) {
            throw new IllegalStateException("spark has not loaded yet");
        }
        return registration.getProvider();
    }
}
