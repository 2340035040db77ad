package com.mitemex.android.bibleis.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.utils.SearchResult;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Runs the lookup off the UI thread and hands a SearchResult back through the two ResultReceiver
 * callbacks. params[0] must be the query String, and an optional Boolean in params[1] turns on
 * full-text search. Which part of the result gets filled depends on how many space-separated words
 * the query has (one, two or three). Any other count returns a result carrying only the query.
 */
public class GetRemoteReferencesTask extends AsyncTask<Object,Void,SearchResult> {
    /* This task will perform several searches that might require a web call and eventually return a SearchResult object that can
     * be passed back to the caller so that the user can interact with the SearchResult.
     */
    private Context m_context = null; //Used to get content from the database.
    private ProgressIndicatorCallback m_progress_indicator_callback = null;
    private ShowResultsCallback m_show_results_callback = null;

    /**
     * Without a context nothing is searched, and doInBackground returns a SearchResult whose query
     * is not even set.
     */
    public GetRemoteReferencesTask (Context con) {
        m_context = con;
    }
    
    public void setProgressIndicatorCallback (ProgressIndicatorCallback progress_indicator_callback) {
        //Sets the reference to the ProgressIndicatorCallback.
        //The ProgressIndicatorCallback class is defined at the bottom of this file.
        //It enables calls back to the UI Thread so the UI Thread can update the interface to indicate that progress is being made on fulfilling the user's request to search for strings and/or references on the local device and on the server.
        m_progress_indicator_callback = progress_indicator_callback;
    }
    
    public void setShowResultsCallback (ShowResultsCallback results_callback) {
        //Sets the reference to the ShowResultsCallback.
        //The ShowResultsCallback class is defined at the bottom of this file.
        //It enables the task to pass the result of the search back to the UI Thread so it can display the text and the user can interact with it.
        m_show_results_callback = results_callback;
    }
    
    @Override
    protected SearchResult doInBackground(Object... params) {
        //Will search for references on both the user's device and via a call to the online database content until both are completed.
        
        //Will return the results of this search in the SearchResult object defined in utils.SearchResult
        SearchResult result = new SearchResult(); //Create the search result object that we are going to pass back to the UI thread.
        
        //Make sure we have parameters that we can tolerate.
        if (m_context != null && params != null && params.length > 0) {
            // The first argument must be a String, since any other type fails this cast.
            result.query = (String)params[0]; //Set the query object to be the search_string by casting the Object as a string.
            
            //We need to handle the full-text parameter here.
            boolean full_text = false;
            // A missing or non-Boolean second argument leaves full-text off instead of failing.
            if (params.length > 1 && params[1] instanceof Boolean) {
                Boolean temp = (Boolean)params[1];
                full_text = temp.booleanValue();
            }
            
            //Get the default chapter; its dam_id is used to look up books.
            Chapter def = GlobalResources.getDefaultChapter(m_context);
            // No book can be looked up without the default chapter's dam_id, so the result then
            // holds only the query. The query is split on single spaces, so a doubled space adds
            // an empty piece and changes the count. For example "John 3" gives two pieces and "1
            // John 3" gives three.
            if (result.query != null && def != null && def.dam_id != null) {
                //Make sure we have a complete listing of all of the books for the default version.
                DBContent.getBooksIfNotDownloaded(m_context, def.dam_id);
                
                //Is the query one word?
                String[] pieces = result.query.split(" ");
                //Let's see which form is provided.
                if (pieces.length == 1) {
                    //We may be looking for a Book by name.
                    Book the_book = DBContent.getBookFromName(m_context, def.dam_id, result.query);
                    // The exact name is tried first. Partial matches are used only when it fails,
                    // and then only the first match. Any exception from that second lookup is
                    // swallowed and leaves the_book null.
                    if (the_book == null) {
                        //The full name may have not been fully specified or and error was made.
                        //Try to find close matches.
                        
                        JSONArray partial_book_name_matches = DBContent.searchBooks(m_context, def.dam_id, result.query);
                        if (partial_book_name_matches != null && partial_book_name_matches.size() > 0) {
                            //We have found at least one book that is being matched.
                            try {
                                //Take the first book.
                                the_book = DBContent.getBookFromName(m_context, def.dam_id, (String)partial_book_name_matches.get(0));
                            } catch (Exception e) {
                                
                            }
                        }
                    }
                    
                    // A single word that names no book leaves results_list null. Otherwise the
                    // whole query is searched locally with the full-text flag.
                    if (the_book != null && the_book.book_id != null) {
                        //We have found a Book Object and have a book_id.
                        //We can execute the searchLocalContent Method.
                        
                        //Make sure we have a full list of chapters for the book.
                        DBContent.getChaptersIfNotDownloaded(m_context, the_book.dam_id, the_book.book_id);
                        
                        //Let's perform the search.
                        result.results_list = DBContent.searchLocalContent(m_context, the_book.dam_id, result.query, full_text);
                    }
                
                } else if (pieces.length == 2) {
                    //We are either looking for a Book Name, followed by a chapter, or for a verse by itself.
                    if (pieces[0] != null && pieces[0].length() == 1 && Character.isDigit(pieces[0].charAt(0))) {
                        //We really are probably looking for a reference.
                        //Let's do a search for the string to see what we get.
                        Book the_book = DBContent.getBookFromName(m_context, def.dam_id, result.query);
                        // Here the first piece is a single digit, so the whole query is taken as a
                        // numbered book name, as in "1 John". Unlike the one-word path, this
                        // search does not pass the full-text flag.
                        if (the_book != null && the_book.book_id != null) {
                            //We have found a Book Object and have a book_id.
                            //We can execute the searchLocalContent Method.
                            
                            //Make sure we have a full list of chapters for the book.
                            DBContent.getChaptersIfNotDownloaded(m_context, the_book.dam_id, the_book.book_id);
                            
                            //Let's perform the search.
                            result.results_list = DBContent.searchLocalContent(m_context, the_book.dam_id, result.query);
                        }
                        
                        // The first chapter is only a fallback, used when a book was found but its
                        // search gave nothing.
                        if ((result.results_list == null || result.results_list.size() == 0) && the_book != null) {
                            //We found a book, but the search returned no results.
                            //Get the first chapter of that book.
                            result.chapter = DBContent.getFirstChapter(m_context, the_book.dam_id, the_book.book_id);
                        }
                    } else if (pieces[1] != null && pieces[1].length() > 0) {
                        Integer the_chapter_number = null;
                        try {
                            // The parsed number only proves pieces[1] is numeric. The request and
                            // the local fallback use pieces[1] itself as the chapter number. Input
                            // such as "3:16" fails here, and the result stays empty.
                            the_chapter_number = Integer.parseInt(pieces[1]);
                        } catch (NumberFormatException e) {
                            
                        }
                        if (the_chapter_number != null) {
                            //The second piece is a number.
                            //Get the Book name.
                            
                            Book the_book = DBContent.getBookFromName(m_context, def.dam_id, pieces[0]);
                            if (the_book != null && the_book.book_id != null) {
                                //We do have a book that seems to be formatted correctly.
                                //Now we want to see if we can get the verse references for this book and chapter.
                                String text_dam_id = null;
                                
                                // With no network the request is skipped, and the local chapter
                                // lookup below runs at once.
                                if (GlobalResources.checkForNetworkConnectivity(m_context)) {
                                    // The verse request uses the book's dam_id with its media code
                                    // replaced. The local fallback still uses the_book.dam_id
                                    // unchanged.
                                    text_dam_id = Volume.setMediaCodeForDamId(the_book.dam_id, "ET");
                                    
                                    String[] rqst_keys = new String[]{"dam_id", "book_id", "chapter_id"};
                                    String[] rqst_data = new String[]{text_dam_id, the_book.book_id, pieces[1]};
                                    // Each entry is expected to be a JSONObject with a verse_id,
                                    // and one reference is built per verse. For example, query
                                    // "John 3" and verse_id 16 give "John 3:16".
                                    JSONArray results = RestClient.DBTGet(m_context, "text/verse", rqst_keys, rqst_data);
                                    if (results != null) {
                                        //The server returned some results.
                                        //Build a reference for each verse returned.
                                        try {
                                            JSONArray listing = new JSONArray();
                                            // The loop casts each entry to JSONObject, so an entry
                                            // of another type throws inside the try. The catch
                                            // then leaves results_list as it was.
                                            for (JSONObject entry : (Iterable<JSONObject>)results) {
                                                if (entry.containsKey("fail")) {
                                                    //We failed to get the verse reference (probably because of a bad reference).
                                                    listing = new JSONArray();
                                                    break; //No point in continuing in this loop.
                                                }
                                                String reference = result.query.trim() + ":" + entry.get("verse_id");
                                                listing.add(reference);
                                            }
                                        
                                            // The list is assigned only after the whole loop, so a
                                            // failure partway through never leaves a half-filled
                                            // list.
                                            result.results_list = listing;
                                        } catch (Exception e) {
                                            //Bad references.
                                        }
                                    }
                                }
                                // This parseInt cannot throw, because the same string already
                                // parsed above.
                                if (result.results_list == null || result.results_list.size() == 0) {
                                    //We couldn't get the verse listing from the server. We will use the contents of the local db to get the chapter.
                                    result.chapter = DBContent.getChapter(m_context, the_book.dam_id, the_book.book_id, Integer.parseInt(pieces[1]));
                                }
                            }
                        }
                    }
                
                } else if (pieces.length == 3) {
                    //We may be looking for a Chapter Reference.
                    //Let's do a search for the string to see what we get.
                    Book the_book = DBContent.getBookFromName(m_context, def.dam_id, pieces[0] + " " + pieces[1]);
                    // The first two words are joined as the book name and the third word is the
                    // chapter. For example "1 John 3" looks up "1 John" with chapter "3".
                    if (the_book != null && the_book.book_id != null) {
                        //We only want to ask for a verse reference if we have a DAM ID for the book.
                        //Otherwise, we will ask for a chapter.
                        String text_dam_id = null;
                        
                        if (GlobalResources.checkForNetworkConnectivity(m_context) && the_book.dam_id != null) {
                            // Unlike the two-word path, the dam_id for the verse request comes
                            // from getCorrectDamId for this book.
                            text_dam_id = DBContent.getCorrectDamId(m_context, the_book.dam_id, the_book.book_id, "ET");
                            
                            String[] rqst_keys = new String[]{"dam_id", "book_id", "chapter_id"};
                            String[] rqst_data = new String[]{text_dam_id, the_book.book_id, pieces[2]};
                            JSONArray results = RestClient.DBTGet(m_context, "text/verse", rqst_keys, rqst_data);
                            if (results != null) {
                                //The server returned some results.
                                //Build a reference for each verse returned.
                                try {
                                    boolean failed = false;
                                    JSONArray listing = new JSONArray();
                                    for (JSONObject entry : (Iterable<JSONObject>)results) {
                                        // One entry with a "fail" key throws away the whole
                                        // listing. An invalid chapter therefore ends with an empty
                                        // list, and the local chapter lookup below runs.
                                        if (entry.containsKey("fail")) {
                                            failed = true;
                                            break; //No point in continuing in this loop.
                                        }
                                        String reference = result.query.trim() + ":" + entry.get("verse_id");
                                        listing.add(reference);
                                    }

                                    if (failed) {
                                        //We failed to get the verse reference (probably because of a bad reference).
                                        listing = new JSONArray();
                                    }

                                    // An empty listing still replaces null, and the check below
                                    // treats both the same.
                                    result.results_list = listing;
                                } catch (Exception e) {
                                    //Bad references.
                                }
                            }
                        }
                        // Reached with no network, a null server reply, a failed listing or an
                        // exception while building it.
                        if (result.results_list == null || result.results_list.size() == 0) {
                            //We couldn't find any results via a verse reference provider.
                            //Let's just use the book and chapter number to figure out the best chapter to return to the client.
                            try {
                                // A non-numeric chapter piece is caught below and leaves
                                // result.chapter null.
                                Integer the_chapter_number = null;
                                if (pieces.length == 2) {
                                    the_chapter_number = Integer.parseInt(pieces[1]);
                                } else if (pieces.length == 3) {
                                    the_chapter_number = Integer.parseInt(pieces[2]);
                                }

                                if (the_chapter_number != null) {
                                    result.chapter = DBContent.getChapter(m_context, the_book.dam_id, the_book.book_id, the_chapter_number);
                                }
                            } catch (NumberFormatException e) {

                            }
                        }
                    }
                
                }
            }
            
        }
        
        // Never returns null. Callers must still check results_list and chapter, as either or both
        // may be null.
        return result;
    }

    @Override
    protected void onPreExecute () {
        //Let's set the callback to tell the UI thread to put up a progress animation.
        if (m_progress_indicator_callback != null) {
            // onPreExecute runs on the UI thread before doInBackground, so the indicator is raised
            // before any database or network work starts.
            m_progress_indicator_callback.setInProgress(true);
        }
    }

    @Override
    protected void onPostExecute (SearchResult result) {
        //Let's set the callback to tell the UI thread to take down the progress animation.
        if (m_progress_indicator_callback != null) {
            // The indicator message is sent before the results message.
            m_progress_indicator_callback.setInProgress(false);
        }
        if (m_show_results_callback != null) {
            m_show_results_callback.showResults(result);
        }
    }
    
    /**
     * The result is kept in a field, and only an empty Bundle is sent. The receiver reads the
     * result back with getResult when the message arrives.
     */
    public static class ShowResultsCallback extends ResultReceiver {
        private SearchResult m_result = null;
        
        public ShowResultsCallback() {
            // new Handler() binds to the looper of the constructing thread. Create this on the UI
            // thread, or onReceiveResult will not run there. A thread with no looper throws here.
            super(new Handler()); //The handler is the object that is going to let us contact the UI thread.
        }

        public void showResults (SearchResult the_result) {
            // The field is set before send, so it is already in place when the message is handled.
            m_result = the_result;
            send(Activity.RESULT_OK, new Bundle());
        }
        
        protected SearchResult getResult () {
            return m_result;
        }
        
    }
    
    public static class ProgressIndicatorCallback extends ResultReceiver {
        
        public ProgressIndicatorCallback () {
            // Same rule as above: construct on the UI thread so setInProgress messages are handled
            // there.
            super(new Handler()); //The handler is the object that is going to let us contact the UI thread.
        }
        
        public void setInProgress (boolean in_progress) {
            Bundle bundle = new Bundle();
            // The receiver reads the flag under the "in_progress" key. The result code is always
            // RESULT_OK.
            bundle.putBoolean("in_progress", in_progress);
            send(Activity.RESULT_OK, bundle);
        }
        
    }

}
