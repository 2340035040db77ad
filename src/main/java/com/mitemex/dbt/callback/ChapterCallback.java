package com.mitemex.dbt.callback;

import com.mitemex.dbt.Callback;
import com.mitemex.dbt.model.Chapter;

/**
 * Offers a type-safe interface that extends Callback.
 */
public abstract class ChapterCallback extends Callback<Chapter> {

}
