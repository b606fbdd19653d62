package com.dorletro.pointme.sdk.test.data.utils;

import java.util.List;

/**
 * Hands out a fixed list of samples one by one, starting again after the last.
 */
public abstract class TestDataUtils<T> {
    private final List<T> testData;
    private int index = 0;

    protected TestDataUtils(List<T> testData) {
        this.testData = testData;
    }

    public T getNextTestData() {
        T data = testData.get(index);
        index = (index + 1) % testData.size();
        return data;
    }
}
