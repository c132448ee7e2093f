/*
 * A counter that callers capture with nextGeneration and later test with matchesGeneration or
 * tryCommit; every advance makes older tokens stale. The flag set by advanceAndMark blocks
 * ordinary commits until a commit with requireValidity clears it.
 */
package com.lanvevio.jiplus;

/** 用递增的代数防止过期的异步任务提交结果。 */
public final class GenerationGuard {
  private long generation;
  private boolean invalidated;

  public long nextGeneration() {
    generation++;
    return generation;
  }

  public void advanceAndClear() {
    generation++;
    invalidated = false;
  }

  public void advanceAndMark() {
    generation++;
    invalidated = true;
  }

  public boolean matchesGeneration(long token) {
    return generation == token;
  }

  public boolean tryCommit(long token, boolean requireValidity) {
    if (!matchesGeneration(token)) return false;
    if (invalidated && !requireValidity) return false;
    if (requireValidity) invalidated = false;
    return true;
  }

  public long getGeneration() {
    return generation;
  }
}
