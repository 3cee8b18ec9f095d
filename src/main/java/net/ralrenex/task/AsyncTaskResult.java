/*
 * Carries either a background result or an error flag with a string-resource id. Instances come
 * only from the two factories, so a normal result has resId 0 and an error result has null
 * content.
 */
package net.ralrenex.task;

/**
 * 非同期処理の結果を表すクラス
 *
 * @param <T>
 */
public class AsyncTaskResult<T> {
  private T content;
  private Integer resId;
  private boolean isError;

  private AsyncTaskResult(T content, boolean isError, Integer resId) {
    this.content = content;
    this.isError = isError;
    this.resId = resId;
  }

  public T getContent() {
    return content;
  }

  public boolean isError() {
    return isError;
  }

  public Integer getResourceId() {
    return resId;
  }

  /**
   * エラーのない通常結果
   * @param <T> content
   * @param data
   * @return
   */
  public static <T> AsyncTaskResult<T> createNormalResult(T data) {
    return new AsyncTaskResult<T>(data, false, 0);
  }

  /**
   * エラー結果
   * @param <T>
   * @param resID
   * @return
   */
  public static <T> AsyncTaskResult<T> createErrorResult(Integer resID) {
    return new AsyncTaskResult<T>(null, true, resID);
  }
}
