package com.zennenia.tc.personaltab.processing;

import com.zennenia.tc.Common;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingWorker;

/**
 * Задача из двух частей: первая берёт данные из БД в отдельном потоке, вторая использует их
 * на событийном потоке. Задачу удобно собирать с помощью DbLoadingJobBuilder.
 *
 * @param <T> тип возвращаемого значения
 */
public class DbLoadingJob<T> extends SwingWorker<T,Void> {

    /**
     * Метод, вызывающий работу с БД, может исполняться как в SwingWorker, так и в обычном потоке
     */
    private final Supplier<T> backgroundTask;

    /**
     * Вторая часть логики, обрабатывающая результат доступа к БД. Исполняется на событийном потоке
     * (при запуске через SwingWorker).
     */
    private final Consumer<T> callback;

    public DbLoadingJob(Supplier<T> backgroundTask, Consumer<T> callback) {
        this.backgroundTask = backgroundTask;
        this.callback = callback;
    }

    /**
     * Phase #1. SwingWorker. Исполняется в отдельном потоке.
     * Работа с БД. Результат работы вернется в метод {@link #done()} и будет доступен через вызов get()
     */
    @Override
    protected T doInBackground() throws Exception {
        return backgroundTask.get(); // работа с БД
    }

    /**
     * Phase #2. SwingWorker. Исполняется в событийном потоке.
     * Обработка результата, добавление UI компонентов и т.п.
     * Работу с БД и тяжелый код следует выполнять в {@link #doInBackground()}
     */
    @Override
    public void done() {
        try {
            // get() does not block here because done() runs only after doInBackground finishes; a
            // failure in backgroundTask arrives as ExecutionException and the callback is skipped.
            callback.accept(get()); // логика, зависящая от данных из БД
        } catch (InterruptedException | ExecutionException e) {
            Common.logException("Error in SwingWorker callback (executed on event thread)", e);
        }
    }

    /**
     * Выполнить обе части джоба синхронно в текущем потоке, без SwingWorker.
     */
    public void execOnTheSameThread() {
        // Here exceptions from either part propagate straight to the caller, unlike done(), which
        // logs them.
        callback.accept(backgroundTask.get());
    }
}
