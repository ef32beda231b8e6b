// Stand-in for the spark API: the figures that StatusCommand reads, served by the stand-in server.
package me.lucko.spark.api;

import me.lucko.spark.api.statistic.DoubleAverageInfo;
import me.lucko.spark.api.statistic.DoubleStatistic;
import me.lucko.spark.api.statistic.GenericStatistic;
import me.lucko.spark.api.statistic.StatisticWindow;

public interface Spark {
    DoubleStatistic<StatisticWindow.CpuUsage> cpuSystem();

    DoubleStatistic<StatisticWindow.TicksPerSecond> tps();

    GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt();
}
