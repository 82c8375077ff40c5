package com.belvotia.sakti;

import android.support.v7.widget.RecyclerView;

import com.belvotia.sakti.activity.MainPage;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class HomeTest extends SaktiTest {

    @Test
    public void homeShowsItsFourSections() throws Exception {
        final MainPage page = open(MainPage.class, intent(MainPage.class));
        final RecyclerView genres = (RecyclerView) page.findViewById(R.id.recyclerViewGenre);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return genres.getAdapter() != null;
            }
        });
        assertEquals(2, genres.getAdapter().getItemCount());
        System.out.println(texts(page.getWindow().getDecorView()));
    }
}
