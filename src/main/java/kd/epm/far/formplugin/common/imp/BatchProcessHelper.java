/*
 * Runs a list handler either directly or over fixed-size slices submitted to an executor, then
 * joins the slice results in slice order. A list no longer than the threshold never reaches a
 * thread pool. An interruption, or a failure while waiting, is rethrown as a KDBizException
 * carrying the cause's message.
 */
package kd.epm.far.formplugin.common.imp;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

/**
 * Handles a list in sub-batches. A list longer than the threshold is cut into batches that are
 * handled at the same time; the results come back in the order of the list.
 */
public class BatchProcessHelper {

    /**
     * The kind of work, which picks the threads the batches run on when no executor is given.
     */
    public enum Scene {
        /** CPU-bound work: the common fork-join pool. */
        CPU(ForkJoinPool.commonPool());

        private final ExecutorService executor;

        Scene(ExecutorService executor) {
            this.executor = executor;
        }
    }

    /**
     * @param items     the list
     * @param threshold up to this size the list is handled in one go, on this thread
     * @param batchSize the size of each batch past the threshold
     * @param handler   gives one result per item of a batch, in order
     * @param executor  the threads of the batches; null for the scene's
     */
    public static <T, R> List<R> batchHandle(List<T> items, int threshold, int batchSize, Function<List<T>, List<R>> handler,
                                             ExecutorService executor, Scene scene) {
        // Example: 2500 items with threshold 1000 and batch size 1000 give three tasks, of 1000,
        // 1000 and 500 items.
        if (items.size() <= threshold) {
            return handler.apply(items);
        }
        // When executor is null, scene must be given.
        ExecutorService pool = executor != null ? executor : scene.executor;
        List<Future<List<R>>> futures = new ArrayList<>();
        // Lists.partition returns views of the list, so the list must not change while the tasks
        // run.
        for (List<T> batch : Lists.partition(items, batchSize)) {
            futures.add(pool.submit(() -> handler.apply(batch)));
        }
        List<R> results = new ArrayList<>(items.size());
        try {
            for (Future<List<R>> future : futures) {
                // Waiting in submit order keeps results aligned with items, as long as each
                // handler returns one result per item.
                results.addAll(future.get());
            }
        } catch (InterruptedException | ExecutionException e) {
            throw new KDBizException(e.getMessage());
        }
        return results;
    }
}
