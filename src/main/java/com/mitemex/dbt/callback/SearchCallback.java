package com.mitemex.dbt.callback;

import com.mitemex.dbt.Callback;
import com.mitemex.dbt.model.Book;

/**
 * Offers a type-safe interface that extends Callback.
 */
public abstract class SearchCallback extends Callback<Book> {

}
