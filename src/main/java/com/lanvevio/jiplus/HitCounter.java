package com.lanvevio.jiplus;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts hits per key, and separately tracks the last accepted instant per key for tryAcquire. The
 * two maps are independent.
 */
final class HitCounter {
    private final Map<String, Long> counts = new HashMap<>();
    private final Map<String, Long> lastSeen = new HashMap<>();

    /**
     * Incrementa o contador por chave (opcionalmente com sufixo).
     */
    void increment(String key, String suffix) {
        // Se tiver sufixo, gera chave composta
        if (!suffix.isEmpty()) {
            // The composite key is plain concatenation, so "ab"+"c" and "a"+"bc" share one
            // counter. The suffix must be non-null.
            key = key + suffix;
        }

        Long current = this.counts.get(key);
        // Se nulo (primeira vez), começa em 0. Senão CAST de valor atual.
        long value = current == null ? 0L : current.longValue();

        // Grava o valor incrementado.
        this.counts.put(key, Long.valueOf(value + 1L));
    }

    /**
     * Verifica se os contadores batem com os valores esperados. Retorna true se AMBAS as chaves atendem aos números exatos.
     */
    boolean matchesCounts(String key, String suffix, long expectedCount, long expectedPairCount) {
        // The pair key is built exactly as in increment. A never-seen key counts as 0, so
        // expecting 0 matches an absent key.
        return count(key) == expectedCount
                && this.count(key + suffix) == expectedPairCount;
    }

    /**
     * Retorna a contagem atual para a chave informada ou 0 se não existe.
     */
    long count(String key) {
        Long count = this.counts.get(key);
        return count == null ? 0L : count.longValue();
    }

    /**
     * Registra o instante informado para a chave, a menos que o último registro seja mais recente que 600 unidades.
     */
    boolean tryAcquire(String key, long now) {
        Long previous = this.lastSeen.get(key);
        // Se foi registrado recentemente, retorna false (pula evento)
        if (previous != null && now - previous.longValue() < 600L) {
            return false;
        } else {
            // Caso contrario grava o instante atual e retorna true
            this.lastSeen.put(key, Long.valueOf(now));
            return true;
        }
    }
}
