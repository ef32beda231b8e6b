// Stand-in for the spark API: the figures that StatusCommand reads, served by the stand-in server.
package me.lucko.spark.api.statistic;

public interface DoubleStatistic<W extends StatisticWindow> {
    double poll(W window);
}
