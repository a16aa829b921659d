/* The answer of a call to another module's micro-service: its value, or none when the call failed or nothing came back. */
package kd.fi.gl.business.service.ms;

import java.util.function.Consumer;

public class Result<T> {
    private final T value;

    private Result(T value) {
        this.value = value;
    }

    public static <T> Result<T> of(T value) {
        return new Result<>(value);
    }

    public static <T> Result<T> empty() {
        return new Result<>(null);
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public void ifSuccess(Consumer<T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
