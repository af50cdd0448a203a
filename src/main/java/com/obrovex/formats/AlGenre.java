/*
 * Turns the genre tags found in book metadata into integer bit flags, and turns a stored flag set
 * back into localized display text. The static initializer fills listGenres once, when the class
 * loads. getSympleGanre normalizes a raw tag and looks it up there, so the flags it returns can be
 * ORed together and stored. getAllGanre and getGanreName read such a stored value back through the
 * string resources on AlApp.main_resource. getAllGanre lists every known flag, while getGanreName
 * picks only the lowest one. The only shared mutable state is the static buffer used by
 * getSympleGanre and the public map itself.
 */
package com.obrovex.formats;

import com.obrovex.alr.AlApp;
import com.reader.implement.R;

import java.util.HashMap;

public class AlGenre {
    /**
     * Scratch buffer reused by getSympleGanre on every call and cleared at the start of each
     * lookup. getAllGanre does not touch it, because it declares its own local builder with the
     * same name.
     */
    private static StringBuilder sb = new StringBuilder();

    /**
     * Each genre constant is a distinct power of two, from 2 up to 262144, so any set of genres
     * fits in one int. Bit value 1 is not assigned to any genre.
     */
    public final static int LGR_SF = 2;
    public final static int LGR_DETECTIVE = 4;
    public final static int LGR_PROSE = 8;
    public final static int LGR_LOVE = 16;
    public final static int LGR_ADVENTURE = 32;
    public final static int LGR_CHILDREN = 64;
    public final static int LGR_POETRY = 128;
    public final static int LGR_ANTIQUE = 256;
    public final static int LGR_SCIENCE = 512;
    public final static int LGR_COMPUTERS = 1024;
    public final static int LGR_REFERENCE = 2048;
    public final static int LGR_NONFICTION = 4096;
    public final static int LGR_RELIGION = 8192;
    public final static int LGR_HUMOR = 16384;
    public final static int LGR_HOME = 32768;
    public final static int LGR_MISTIC = 65536;
    public final static int LGR_HISTORY = 131072;
    /**
     * LGR_OTHER is the fallback that getSympleGanre returns for unknown tags. getAllGanre never
     * lists it by name and shows the "other" text only when no listed flag is present.
     */
    public final static int LGR_OTHER = 262144;

    /**
     * Keys are lowercase with no whitespace, matching the form getSympleGanre builds from its
     * input. Each value is the OR of one or more genre flags. The map is public and can be changed
     * by other code after loading.
     */
    public static HashMap<String, Integer> listGenres = new HashMap<String, Integer>();

    static {
        // Entries are put one after another, so a tag that appears more than once keeps only the
        // flags from its last put. For example, love_sf is first put as LGR_SF and later as
        // LGR_LOVE | LGR_SF, giving 18.
        listGenres.put("history_russia", LGR_HISTORY);
        // A single tag can carry several flags. Here 131072 | 2 | 32 = 131106, so the book is
        // listed under history, sf and adventure.
        listGenres.put("sf_history_avant", LGR_HISTORY|LGR_SF|LGR_ADVENTURE);
        listGenres.put("literature_adv", LGR_ADVENTURE);
        listGenres.put("literature_history", LGR_HISTORY);
        listGenres.put("adv_history_avant", LGR_HISTORY|LGR_ADVENTURE|LGR_SF);
        listGenres.put("literature_rus_classsic", LGR_PROSE);

        listGenres.put("sf", LGR_SF);
        listGenres.put("sf_fantasy", LGR_SF);
        listGenres.put("sf_action", LGR_SF);
        listGenres.put("sf_horror", LGR_SF);
        // Replaced further down by the love section's entry, so the final value for love_sf
        // includes LGR_LOVE.
        listGenres.put("love_sf", LGR_SF);
        listGenres.put("sf_history", LGR_SF | LGR_HISTORY);
        listGenres.put("sf_social", LGR_SF);
        listGenres.put("sf_space", LGR_SF);
        listGenres.put("sf_humor", LGR_SF);
        listGenres.put("child_sf", LGR_SF | LGR_CHILDREN);
        // Keys need not follow a prefix pattern; any exact normalized tag listed here is
        // recognized.
        listGenres.put("popadanec", LGR_SF);
        listGenres.put("sf_mystic", LGR_SF | LGR_MISTIC);
        listGenres.put("sf_fantasy_city", LGR_SF);
        listGenres.put("sf_detective", LGR_SF | LGR_DETECTIVE);
        listGenres.put("sf_heroic", LGR_SF);
        listGenres.put("sf_postapocalyptic", LGR_SF);
        listGenres.put("sf_cyberpunk", LGR_SF);
        listGenres.put("sf_epic", LGR_SF);
        // Because the value includes LGR_OTHER alongside LGR_SF, getAllGanre shows only the sf
        // name for this tag, since a listed flag suppresses the "other" text.
        listGenres.put("sf_etc", LGR_SF | LGR_OTHER);
        listGenres.put("humor_fantasy", LGR_SF | LGR_HUMOR);
        listGenres.put("sf_space_opera", LGR_SF);
        listGenres.put("historical_fantasy", LGR_SF | LGR_HISTORY);
        listGenres.put("fairy_fantasy", LGR_SF);
        listGenres.put("sf_technofantasy", LGR_SF);
        // The nonfiction flag is combined with sf here, so this tag falls into both filters.
        listGenres.put("nsf", LGR_NONFICTION | LGR_SF);
        listGenres.put("sf_irony", LGR_SF);
        listGenres.put("sf_stimpank", LGR_SF);
        listGenres.put("sf_fantasy_irony", LGR_SF);
        listGenres.put("gothic_novel", LGR_SF);

        listGenres.put("prose_contemporary", LGR_PROSE);
        listGenres.put("prose_classic", LGR_PROSE);
        listGenres.put("prose_history", LGR_HISTORY | LGR_PROSE);
        listGenres.put("prose_rus_classic", LGR_PROSE);
        listGenres.put("prose_su_classics", LGR_PROSE);
        listGenres.put("prose", LGR_PROSE);
        listGenres.put("short_story", LGR_PROSE);
        // Replaced later in the military block by LGR_PROSE | LGR_REFERENCE, which is the value
        // that lookups return.
        listGenres.put("prose_military", LGR_PROSE);
        listGenres.put("prose_counter", LGR_PROSE);
        listGenres.put("roman", LGR_PROSE);
        listGenres.put("essay", LGR_PROSE);
        listGenres.put("great_story", LGR_PROSE);
        listGenres.put("prose_magic", LGR_PROSE | LGR_MISTIC);
        listGenres.put("epistolary_fiction", LGR_PROSE);
        listGenres.put("aphorisms", LGR_PROSE);
        listGenres.put("story", LGR_PROSE);
        listGenres.put("dissident", LGR_PROSE);
        listGenres.put("sagas", LGR_PROSE);
        listGenres.put("prose_sentimental", LGR_PROSE);
        listGenres.put("prose_epic", LGR_PROSE);
        listGenres.put("extravaganza", LGR_PROSE);

        listGenres.put("sci_history", LGR_SCIENCE | LGR_HISTORY);
        listGenres.put("sci_psychology", LGR_SCIENCE);
        listGenres.put("sci_philosophy", LGR_SCIENCE);
        listGenres.put("sci_tech", LGR_SCIENCE);
        listGenres.put("sci_politics", LGR_SCIENCE);
        listGenres.put("sci_philology", LGR_SCIENCE);
        listGenres.put("sci_culture", LGR_SCIENCE);
        listGenres.put("science", LGR_SCIENCE);
        listGenres.put("sci_textbook", LGR_SCIENCE);
        listGenres.put("sci_medicine", LGR_SCIENCE);
        // Replaced later by LGR_REFERENCE | LGR_HISTORY, so the science flag is not part of the
        // final value.
        listGenres.put("military_history", LGR_SCIENCE | LGR_HISTORY);
        listGenres.put("sci_linguistic", LGR_SCIENCE);
        listGenres.put("sci_religion", LGR_SCIENCE);
        listGenres.put("sci_juris", LGR_SCIENCE);
        listGenres.put("sci_biology", LGR_SCIENCE);
        listGenres.put("sci_math", LGR_SCIENCE);
        listGenres.put("sci_pedagogy", LGR_SCIENCE);
        listGenres.put("sci_phys", LGR_SCIENCE);
        listGenres.put("sci_business", LGR_SCIENCE);
        listGenres.put("sci_cosmos", LGR_SCIENCE);
        listGenres.put("sci_geo", LGR_SCIENCE);
        listGenres.put("sci_medicine_alternative", LGR_SCIENCE);
        listGenres.put("sci_economy", LGR_SCIENCE);
        listGenres.put("sci_social_studies", LGR_SCIENCE);
        // Tags without a sci_ prefix can still map to LGR_SCIENCE; only the map entry decides the
        // flags.
        listGenres.put("psy_sex_and_family", LGR_SCIENCE);
        listGenres.put("foreign_language", LGR_SCIENCE);
        listGenres.put("sci_crib", LGR_SCIENCE);
        listGenres.put("sci_chem", LGR_SCIENCE);
        listGenres.put("psy_theraphy", LGR_SCIENCE);
        listGenres.put("psy_childs", LGR_SCIENCE | LGR_CHILDREN);
        listGenres.put("sci_zoo", LGR_SCIENCE);
        listGenres.put("sci_botany", LGR_SCIENCE);
        listGenres.put("sci_state", LGR_SCIENCE);
        listGenres.put("sci_ecology", LGR_SCIENCE);
        listGenres.put("sci_biochem", LGR_SCIENCE);
        listGenres.put("sci_veterinary", LGR_SCIENCE);
        listGenres.put("sci_physchem", LGR_SCIENCE);
        listGenres.put("sci_biophys", LGR_SCIENCE);
        listGenres.put("sci_orgchem", LGR_SCIENCE);
        listGenres.put("sci_anachem", LGR_SCIENCE);
        listGenres.put("sci_abstract", LGR_SCIENCE);

        listGenres.put("detective", LGR_DETECTIVE);
        listGenres.put("thriller", LGR_DETECTIVE);
        listGenres.put("det_classic", LGR_DETECTIVE);
        listGenres.put("det_action", LGR_DETECTIVE);
        listGenres.put("det_history", LGR_HISTORY | LGR_DETECTIVE);
        listGenres.put("det_police", LGR_DETECTIVE);
        listGenres.put("det_crime", LGR_DETECTIVE);
        listGenres.put("love_detective", LGR_LOVE | LGR_DETECTIVE);
        listGenres.put("det_irony", LGR_DETECTIVE);
        listGenres.put("child_det", LGR_DETECTIVE | LGR_CHILDREN);
        listGenres.put("det_espionage", LGR_DETECTIVE);
        // Same key and same flags as the earlier sf_detective entry (2 | 4 = 6). The order of the
        // ORed flags does not change the value.
        listGenres.put("sf_detective", LGR_DETECTIVE | LGR_SF);
        listGenres.put("det_hard", LGR_DETECTIVE);
        // Replaced by the det_cozy entry in the love section, so the final value is LGR_LOVE |
        // LGR_DETECTIVE = 20.
        listGenres.put("det_cozy", LGR_DETECTIVE);
        listGenres.put("det_political", LGR_DETECTIVE);
        listGenres.put("det_maniac", LGR_DETECTIVE);
        listGenres.put("thriller_medical", LGR_DETECTIVE);
        listGenres.put("thriller_legal", LGR_DETECTIVE);
        listGenres.put("thriller_techno", LGR_DETECTIVE);

        listGenres.put("nonf_biography", LGR_NONFICTION);
        listGenres.put("nonf_publicism", LGR_NONFICTION);
        listGenres.put("sci_popular", LGR_SCIENCE | LGR_NONFICTION);
        // Replaced in the adventure section by LGR_ADVENTURE alone, so the nonfiction flag is lost
        // for adv_geo.
        listGenres.put("adv_geo", LGR_ADVENTURE | LGR_NONFICTION);
        listGenres.put("nonf_criticism", LGR_NONFICTION);
        listGenres.put("nonfiction", LGR_NONFICTION);
        // Likewise replaced later by LGR_ADVENTURE alone.
        listGenres.put("adv_animal", LGR_ADVENTURE | LGR_NONFICTION);
        // Replaced later by LGR_REFERENCE, so nonf_military ends up outside the nonfiction filter.
        listGenres.put("nonf_military", LGR_NONFICTION);

        listGenres.put("love_contemporary", LGR_LOVE);
        listGenres.put("love_short", LGR_LOVE);
        listGenres.put("love_history", LGR_LOVE | LGR_HISTORY);
        listGenres.put("love_sf", LGR_LOVE | LGR_SF);
        listGenres.put("love", LGR_LOVE);
        listGenres.put("love_erotica", LGR_LOVE);
        listGenres.put("love_detective", LGR_LOVE | LGR_DETECTIVE);
        // This later put is the one that lookups return for det_cozy.
        listGenres.put("det_cozy", LGR_LOVE | LGR_DETECTIVE);
        listGenres.put("love_hard", LGR_LOVE);

        listGenres.put("periodic", LGR_OTHER);
        listGenres.put("fanfiction", LGR_OTHER | LGR_SF);
        listGenres.put("music", LGR_OTHER);
        listGenres.put("unfinished", LGR_OTHER);
        listGenres.put("cine", LGR_OTHER);
        listGenres.put("visual_arts", LGR_OTHER);
        listGenres.put("theatre", LGR_OTHER);
        listGenres.put("notes", LGR_OTHER);
        listGenres.put("other", LGR_OTHER);

        listGenres.put("child_prose", LGR_CHILDREN | LGR_PROSE);
        listGenres.put("child_tale", LGR_CHILDREN);
        listGenres.put("children", LGR_CHILDREN);
        listGenres.put("child_sf", LGR_CHILDREN | LGR_SF);
        listGenres.put("child_education", LGR_CHILDREN | LGR_SCIENCE);
        listGenres.put("child_det", LGR_CHILDREN | LGR_DETECTIVE);
        listGenres.put("child_adv", LGR_CHILDREN | LGR_ADVENTURE);
        // Replaced in the poetry section by LGR_POETRY | LGR_CHILDREN.
        listGenres.put("child_verse", LGR_CHILDREN);
        listGenres.put("ya", LGR_CHILDREN);
        listGenres.put("prose_game", LGR_CHILDREN | LGR_PROSE);
        // Replaced in the folklore section by LGR_CHILDREN | LGR_PROSE.
        listGenres.put("child_folklore", LGR_CHILDREN);

        listGenres.put("home_health", LGR_HOME);
        listGenres.put("home_sex", LGR_HOME);
        listGenres.put("home_crafts", LGR_HOME);
        listGenres.put("home_cooking", LGR_HOME);
        listGenres.put("home_diy", LGR_HOME);
        listGenres.put("home_sport", LGR_HOME);
        listGenres.put("home", LGR_HOME);
        listGenres.put("home_pets", LGR_HOME);
        listGenres.put("home_garden", LGR_HOME);
        listGenres.put("home_entertain", LGR_HOME);
        listGenres.put("home_collecting", LGR_HOME);

        listGenres.put("religion_esoterics", LGR_RELIGION | LGR_MISTIC);
        listGenres.put("religion_self", LGR_RELIGION);
        listGenres.put("religion_rel", LGR_RELIGION);
        listGenres.put("religion_christianity", LGR_RELIGION);
        listGenres.put("religion_orthodoxy", LGR_RELIGION);
        listGenres.put("religion_budda", LGR_RELIGION);
        listGenres.put("religion_hinduism", LGR_RELIGION);
        listGenres.put("religion_judaism", LGR_RELIGION);
        listGenres.put("astrology", LGR_RELIGION);
        listGenres.put("religion_protestantism", LGR_RELIGION);
        listGenres.put("religion_paganism", LGR_RELIGION);
        listGenres.put("religion_islam", LGR_RELIGION);
        // Combines a listed flag with LGR_OTHER, so its display shows only the religion name.
        listGenres.put("religion", LGR_RELIGION  | LGR_OTHER);
        listGenres.put("religion_catholicism", LGR_RELIGION);
        listGenres.put("palmistry", LGR_RELIGION | LGR_MISTIC);

        listGenres.put("adventure", LGR_ADVENTURE);
        // As the later put, this overrides the earlier adv_geo value of ADVENTURE | NONFICTION.
        listGenres.put("adv_geo", LGR_ADVENTURE);
        listGenres.put("adv_history", LGR_HISTORY | LGR_ADVENTURE);
        listGenres.put("child_adv", LGR_CHILDREN | LGR_ADVENTURE);
        listGenres.put("adv_animal", LGR_ADVENTURE);
        listGenres.put("adv_maritime", LGR_ADVENTURE);
        listGenres.put("adv_western", LGR_ADVENTURE);
        listGenres.put("adv_indian", LGR_ADVENTURE);

        listGenres.put("humor_prose", LGR_PROSE | LGR_HUMOR);
        // Overrides the earlier sf_humor entry of LGR_SF alone, adding the humor flag (2 | 16384 =
        // 16386).
        listGenres.put("sf_humor", LGR_SF | LGR_HUMOR);
        listGenres.put("humor", LGR_HUMOR);
        listGenres.put("humor_satire", LGR_HUMOR);
        // Replaced near the drama tags by LGR_HUMOR | LGR_PROSE.
        listGenres.put("comedy", LGR_HUMOR);
        listGenres.put("humor_anecdote", LGR_HUMOR);
        listGenres.put("humor_verse", LGR_HUMOR);

        // Overrides the earlier prose_military entry; the final value is 8 | 2048 = 2056.
        listGenres.put("prose_military", LGR_PROSE | LGR_REFERENCE);
        listGenres.put("military_weapon", LGR_REFERENCE | LGR_SCIENCE);
        // Overrides military_history from the science block, so the final value is 2048 | 131072 =
        // 133120.
        listGenres.put("military_history", LGR_REFERENCE | LGR_HISTORY);
        listGenres.put("nonf_military", LGR_REFERENCE);
        listGenres.put("military_special", LGR_REFERENCE);
        listGenres.put("military_arts", LGR_REFERENCE);
        listGenres.put("military", LGR_REFERENCE);

        listGenres.put("ref_ref", LGR_REFERENCE);
        listGenres.put("ref_guide", LGR_REFERENCE);
        listGenres.put("ref_encyc", LGR_REFERENCE);
        listGenres.put("design", LGR_REFERENCE);
        listGenres.put("geo_guides", LGR_REFERENCE);
        listGenres.put("reference", LGR_REFERENCE);
        listGenres.put("ref_dict", LGR_REFERENCE);

        listGenres.put("poetry", LGR_POETRY);
        // Overrides the earlier child_verse entry of LGR_CHILDREN, adding the poetry flag.
        listGenres.put("child_verse", LGR_POETRY | LGR_CHILDREN);
        listGenres.put("lyrics", LGR_POETRY);
        listGenres.put("in_verse", LGR_POETRY);
        // Overrides the earlier humor_verse entry, so this tag ends up under poetry only and not
        // under humor.
        listGenres.put("humor_verse", LGR_POETRY);
        listGenres.put("epic_poetry", LGR_POETRY);
        listGenres.put("song_poetry", LGR_POETRY);
        listGenres.put("fable", LGR_POETRY);
        listGenres.put("experimental_poetry", LGR_POETRY);
        listGenres.put("palindromes", LGR_POETRY);
        listGenres.put("vers_libre", LGR_POETRY);
        listGenres.put("visual_poetry", LGR_POETRY);

        // Puts the same value that sci_tech already had, so the map does not change.
        listGenres.put("sci_tech", LGR_SCIENCE);
        listGenres.put("sci_transport", LGR_SCIENCE);
        listGenres.put("sci_radio", LGR_SCIENCE);
        listGenres.put("auto_regulations", LGR_SCIENCE);
        listGenres.put("sci_build", LGR_SCIENCE);
        listGenres.put("architecture_book", LGR_SCIENCE);
        listGenres.put("sci_metal", LGR_SCIENCE);

        listGenres.put("dramaturgy", LGR_POETRY);
        // Overrides the earlier comedy entry, adding the prose flag.
        listGenres.put("comedy", LGR_HUMOR | LGR_PROSE);
        listGenres.put("drama", LGR_PROSE);
        listGenres.put("screenplays", LGR_PROSE);
        listGenres.put("tragedy", LGR_PROSE);
        listGenres.put("scenarios", LGR_PROSE);
        listGenres.put("vaudeville", LGR_HUMOR | LGR_PROSE);

        listGenres.put("mystery", LGR_MISTIC | LGR_PROSE);

        listGenres.put("popular_business", LGR_REFERENCE);
        listGenres.put("management", LGR_REFERENCE);
        listGenres.put("marketing", LGR_REFERENCE);
        listGenres.put("economics", LGR_REFERENCE);
        listGenres.put("stock", LGR_REFERENCE);
        listGenres.put("accounting", LGR_REFERENCE);
        listGenres.put("personal_finance", LGR_REFERENCE);
        listGenres.put("small_business", LGR_REFERENCE);
        listGenres.put("job_hunting", LGR_REFERENCE);
        listGenres.put("org_behavior", LGR_REFERENCE);
        listGenres.put("industries", LGR_REFERENCE);
        listGenres.put("banking", LGR_REFERENCE);
        listGenres.put("trade", LGR_REFERENCE);
        listGenres.put("paper_work", LGR_REFERENCE);
        listGenres.put("real_estate", LGR_REFERENCE);
        listGenres.put("global_economy", LGR_REFERENCE);

        listGenres.put("computers", LGR_COMPUTERS);
        listGenres.put("comp_programming", LGR_COMPUTERS);
        listGenres.put("comp_soft", LGR_COMPUTERS);
        listGenres.put("comp_osnet", LGR_COMPUTERS);
        listGenres.put("comp_www", LGR_COMPUTERS);
        listGenres.put("comp_hard", LGR_COMPUTERS);
        listGenres.put("comp_db", LGR_COMPUTERS);
        listGenres.put("comp_dsp", LGR_COMPUTERS);

        listGenres.put("antique_myths", LGR_ANTIQUE);
        listGenres.put("antique_east", LGR_ANTIQUE);
        listGenres.put("antique_ant", LGR_ANTIQUE);
        listGenres.put("antique_european", LGR_ANTIQUE);
        listGenres.put("antique", LGR_ANTIQUE);
        listGenres.put("antique_russian", LGR_ANTIQUE);

        listGenres.put("folk_tale", LGR_CHILDREN | LGR_PROSE);
        // Repeats the value already stored for humor_anecdote.
        listGenres.put("humor_anecdote", LGR_HUMOR);
        listGenres.put("folklore", LGR_PROSE);
        // Overrides the earlier child_folklore entry of LGR_CHILDREN, adding LGR_PROSE.
        listGenres.put("child_folklore", LGR_CHILDREN | LGR_PROSE);
        listGenres.put("proverbs", LGR_REFERENCE | LGR_CHILDREN);
        listGenres.put("epic", LGR_PROSE);
        listGenres.put("folk_songs", LGR_POETRY);
        listGenres.put("limerick", LGR_POETRY);
        listGenres.put("riddles", LGR_PROSE);
    }

    // Drops whitespace and control characters, lowercases the rest and looks up the genre flags.
    final static public int getSympleGanre(String val) {
        // The buffer is shared by every call, so it is reset first. Otherwise characters from the
        // previous tag would stay at its front.
        sb.setLength(0);

        // val must not be null, since length() is called on it directly.
        int vl = val.length();
        for (int i = 0; i < vl; i++) {
            // Keeps only chars whose code is above the space character. This drops spaces, tabs,
            // line breaks and other control codes anywhere in the tag, not only at the ends. For
            // example, " Sf_Fantasy\n" becomes "sf_fantasy", which maps to 2.
            if (val.charAt(i) > ' ') {
                sb.append(Character.toLowerCase(val.charAt(i)));
            }
        }

        // The lookup needs the exact normalized key, with no prefix or partial matching. For
        // example, "sf_fantasy_x" is not found.
        Integer i = listGenres.get(sb.toString());

        // Any tag missing from the map, including an empty or all-whitespace one, is treated as
        // LGR_OTHER (262144).
        if (i == null) return LGR_OTHER;
        else return i.intValue();
    }

    /**
     * Builds a comma-separated list of localized names, one for each known flag set in rGanre, in
     * ascending bit order. For example, 4 | 131072 gives the detective name followed by the
     * history name.
     */
    static public String getAllGanre(int rGanre) {
        // A fresh local builder is used, so this method does not depend on or change the shared
        // static buffer.
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        // Zero means no genre flags at all and gets its own "no genres" text, not the "other"
        // text.
        if (rGanre == 0)
            sb.append(AlApp.main_resource.getString(R.string.filterlibrary_noganres));
        else {
            // Every block appends a separator only when something is already in the buffer. That
            // way the first name has no leading comma and the names have no trailing one.
            if ((rGanre & AlGenre.LGR_SF) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_sf));
            }
            if ((rGanre & AlGenre.LGR_DETECTIVE) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_detective));
            }
            if ((rGanre & AlGenre.LGR_PROSE) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_prose));
            }
            if ((rGanre & AlGenre.LGR_LOVE) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_love));
            }
            if ((rGanre & AlGenre.LGR_ADVENTURE) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_adventure));
            }
            if ((rGanre & AlGenre.LGR_CHILDREN) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_children));
            }
            if ((rGanre & AlGenre.LGR_POETRY) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_poetry));
            }
            if ((rGanre & AlGenre.LGR_ANTIQUE) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_antique));
            }
            if ((rGanre & AlGenre.LGR_SCIENCE) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_science));
            }
            if ((rGanre & AlGenre.LGR_COMPUTERS) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_computers));
            }
            if ((rGanre & AlGenre.LGR_REFERENCE) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_reference));
            }
            if ((rGanre & AlGenre.LGR_NONFICTION) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_nonfiction));
            }
            if ((rGanre & AlGenre.LGR_RELIGION) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_religion));
            }
            if ((rGanre & AlGenre.LGR_HUMOR) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_humor));
            }
            if ((rGanre & AlGenre.LGR_HOME) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_home));
            }
            if ((rGanre & AlGenre.LGR_MISTIC) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_mistic));
            }
            // History is the highest flag checked. LGR_OTHER and bit value 1 have no block of
            // their own, so they add nothing here.
            if ((rGanre & AlGenre.LGR_HISTORY) != 0) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_history));
            }

            // This is reached when rGanre is nonzero but none of the checked flags are set, for
            // example exactly LGR_OTHER (262144), which gives the "other" text. A value such as
            // 262144 | 2 shows only the sf name.
            if (sb.length() == 0 && rGanre != 0) {
                sb.append(AlApp.main_resource.getString(R.string.filterlibrary_other));
            }
        }

        return sb.toString();
    }

    /**
     * Returns the name of only the lowest set flag among those tested, so the earlier tests take
     * priority. For example, sf_history (2 | 131072) yields the sf name.
     */
    static public String getGanreName(int rGanre) {
        // The hex masks below equal the LGR_ constants in the same order, from 2 (LGR_SF) through
        // 0x20000 (LGR_HISTORY).
        if ((rGanre & 2) != 0)  return AlApp.main_resource.getString(R.string.filterlibrary_sf);

        if ((rGanre & 0x4) != 0)  return AlApp.main_resource.getString(R.string.filterlibrary_detective);

        if ((rGanre & 0x8) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_prose);

        if ((rGanre & 0x10) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_love);

        if ((rGanre & 0x20) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_adventure);

        if ((rGanre & 0x40) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_children);

        if ((rGanre & 0x80) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_poetry);

        if ((rGanre & 0x100) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_antique);

        if ((rGanre & 0x200) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_science);

        if ((rGanre & 0x400) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_computers);

        if ((rGanre & 0x800) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_reference);

        if ((rGanre & 0x1000) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_nonfiction);

        if ((rGanre & 0x2000) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_religion);

        if ((rGanre & 0x4000) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_humor);

        if ((rGanre & 0x8000) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_home);

        if ((rGanre & 0x10000) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_mistic);

        if ((rGanre & 0x20000) != 0)   return AlApp.main_resource.getString(R.string.filterlibrary_history);

        // This is reached for zero, for exactly LGR_OTHER, or for values with only untested bits
        // such as 1. All of these give the "other" text, unlike getAllGanre, which shows "no
        // genres" for zero.
        return AlApp.main_resource.getString(R.string.filterlibrary_other);
    }
}
