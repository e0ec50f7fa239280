package com.lorberia.sdk.tasks;

/** Marks a task that can be cancelled. */
public interface ICancellableTask
{
}
