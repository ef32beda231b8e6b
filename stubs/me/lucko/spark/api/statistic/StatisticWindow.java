// Stand-in for the spark API: the figures that StatusCommand reads, served by the stand-in server.
package me.lucko.spark.api.statistic;

/** The windows; each name gives its length, such as SECONDS_10. */
public interface StatisticWindow {
    enum CpuUsage implements StatisticWindow {
        SECONDS_10, MINUTES_1, MINUTES_15
    }

    enum TicksPerSecond implements StatisticWindow {
        SECONDS_10, MINUTES_1, MINUTES_5, MINUTES_15
    }

    enum MillisPerTick implements StatisticWindow {
        SECONDS_10, MINUTES_1
    }
}
