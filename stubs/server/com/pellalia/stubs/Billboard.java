// Local replacement for Billboard's chart pages (www.billboard.com/charts/<chart>[/<yyyy-MM-dd>],
// /charts/year-end/<year>/<chart>): HTML with the elements the app's scrapers select, the chart of the week (ending on
// the Saturday on or after the date; a year's last for year-end) computed from the shared data set's plays, filtered by
// the chart's genre; all-time charts rank all plays.
package com.pellalia.stubs;

import com.pellalia.stubs.Data.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

public class Billboard implements Service {
    /** A chart name's part -> the tags of its genre, first match wins; a chart naming none takes every track. */
    static final String[][] GENRES = {{"women", "female vocalists"}, {"hard-rock", "metal"}, {"r-and-b", "r&b,soul"}, {"r-b", "r&b,soul,hip hop,rap"},
        {"hip-hop", "hip hop,rap"}, {"rap", "rap,hip hop"}, {"dance", "electronic,house,techno,trance"}, {"alternative", "alternative,indie"},
        {"rock", "rock,metal"}, {"latin", "latin,salsa"}, {"tropical", "salsa"}, {"regional-mexican", "mexican"}, {"country", "country"},
        {"folk", "folk"}, {"bluegrass", "bluegrass"}, {"reggae", "reggae"}, {"blues", "blues"}, {"jazz", "jazz"}, {"classical", "classical"},
        {"christian", "christian"}, {"gospel", "gospel"}, {"holiday", "holiday"}, {"pop", "pop"}};
    static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("MMMM dd, yyyy", Locale.US);

    @Override
    public Reply handle(String method, String host, String path, Map<String, String> q, byte[] body) {
        String[] p = path.replaceAll("/+$", "").split("/");
        if (p.length < 3 || !p[1].equals("charts")) return null;
        boolean yearEnd = p[2].equals("year-end");
        if (yearEnd && (p.length != 5 || !p[3].matches("\\d{4}"))) return null;
        String chart = yearEnd ? p[4] : p[2];
        LocalDate current = Data.TODAY.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY)), week = current;
        if (!yearEnd && p.length == 4) {
            if (!p[3].matches("\\d{4}-\\d{2}-\\d{2}")) return null;
            week = LocalDate.parse(p[3]).with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
            if (week.isAfter(current)) week = current;
        } else if (yearEnd) week = LocalDate.of(Integer.parseInt(p[3]), 12, 31).with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY));
        else if (p.length > 3) return null;
        // Any chart name under /charts gets a chart built from the filters below, while
        // billboard.com answers a chart it doesn't have with a not-found page.
        boolean artists = chart.endsWith("-artists") || chart.equals("artist-100") || chart.equals("social-50");
        boolean albums = chart.endsWith("-albums") || chart.equals("billboard-200") || chart.equals("top-album-sales");
        Predicate<Track> genre = t -> true;
        for (String[] g : GENRES) if (chart.contains(g[0])) { genre = t -> Arrays.stream(g[1].split(",")).anyMatch(t::tagged); break; }
        LocalDate w = week;
        if (chart.startsWith("emerging") || chart.startsWith("heatseekers")) genre = genre.and(t -> t.artist().listeners < 1_000_000);
        if (chart.startsWith("catalog")) genre = genre.and(t -> t.release.day().isBefore(w.minusWeeks(78)));
        if (albums) genre = genre.and(t -> !t.release.type.equals("Single"));
        boolean allTime = chart.startsWith("greatest-") || chart.startsWith("social") || chart.startsWith("catalog");
        java.util.regex.Matcher size = java.util.regex.Pattern.compile("\\d+").matcher(chart);
        Function<Track, Object> key = artists ? Track::artist : albums ? t -> t.release : t -> t;
        // A chart here holds at most the number in its name (50 if none), and fewer when fewer
        // items pass. A year-end page ranks only the year's last week, whereas Billboard's charts
        // fill their stated size and its year-end lists rank the whole chart year.
        List<Data.Entry> entries = Data.chart(week, key, genre, allTime ? 0 : 1000, size.find() ? Integer.parseInt(size.group()) : 50);
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(chart)).append("</title></head><body>");
        // Both branches write only title and artist, not the entries' rank, last week, peak or
        // weeks, which Billboard's pages show.
        if (chart.equals("hot-100") && !yearEnd) {
            h.append("<button class=\"date-selector__button button--link\">").append(LONG.format(week)).append("</button><ol>");
            for (Data.Entry e : entries) {
                Track t = (Track) e.item;
                h.append("<li class=\"chart-list__element display--flex\"><span class=\"chart-element__information__song text--truncate color--primary\">")
                        .append(esc(t.title)).append("</span><span class=\"chart-element__information__artist text--truncate color--secondary\">")
                        .append(esc(t.artist().name)).append("</span></li>");
            }
            return Reply.html(h.append("</ol></body></html>").toString());
        }
        if (!allTime && !yearEnd) h.append("<button class=\"chart-detail-header__date-selector-button\">").append(LONG.format(week))
                .append("</button><p class=\"print-chart__week\">The week of ").append(LONG.format(week)).append("</p>");
        for (Data.Entry e : entries) {
            String[] ta = e.item instanceof Artist ? new String[]{((Artist) e.item).name, ""} : e.item instanceof Release
                    ? new String[]{((Release) e.item).title, ((Release) e.item).artist.name} : new String[]{((Track) e.item).title, ((Track) e.item).artist().name};
            if (yearEnd) h.append("<div class=\"ye-chart-item__title\">").append(esc(ta[0])).append("</div><div class=\"ye-chart-item__artist\">").append(esc(ta[1])).append("</div>");
            else h.append("<div class=\"chart-list-item\" data-artist=\"").append(esc(ta[1])).append("\" data-title=\"").append(esc(ta[0]))
                    .append("\"><span class=\"chart-list-item__title-text\">").append(esc(ta[0])).append("</span>")
                    .append(ta[1].isEmpty() ? "" : "<div class=\"chart-list-item__artist\">" + esc(ta[1]) + "</div>").append("</div>");
        }
        return Reply.html(h.append("</body></html>").toString());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
