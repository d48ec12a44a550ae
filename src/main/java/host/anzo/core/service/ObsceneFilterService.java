package host.anzo.core.service;

import host.anzo.commons.annotations.startup.StartupComponent;
import host.anzo.commons.io.xml.XmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
@StartupComponent("Service")
public class ObsceneFilterService {
    @Getter(lazy = true)
    private static final ObsceneFilterService instance = new ObsceneFilterService();

    private static final List<ObsceneData> obsceneList = new ArrayList<>();

    private static final Set<String> badWordsCache = ConcurrentHashMap.newKeySet();

    private ObsceneFilterService() {
        try {
            try(final XmlParser parser = XmlParser.fromResource("obsence_filter/obscene_filter_en.xml", getClass().getClassLoader())) {
                obsceneList.add(new ObsceneData(parser));
            }

            try(final XmlParser parser = XmlParser.fromResource("obsence_filter/obscene_filter_ru.xml", getClass().getClassLoader())) {
                obsceneList.add(new ObsceneData(parser));
            }

            log.info("Loaded obscene filters for [{}] locales.", obsceneList.size());
        } catch(Exception e) {
            log.error("Error while ObsceneFilterService initializing", e);
        }
    }

    public String filterWord(@NotNull String inputString) {
        String outputString = inputString;
        for(String word : inputString.split(" ")) {
            for(ObsceneData obscene : obsceneList) {
                if(obscene.isApplicable(word)) {
                    if(isObsceneWord(word)) {
                        outputString = outputString.replaceAll("(?<![^ ])" + Pattern.quote(word) + "(?![^ ])", StringUtils.repeat("*", word.length()));
                    }
                }
            }
        }
        return outputString;
    }

    public boolean isObsceneWord(String word) {
        for(ObsceneData obscene : obsceneList) {
            if(isObsceneWord(word, obscene)) {
                return true;
            }
        }

        return false;
    }

    private boolean isObsceneWord(String word, ObsceneData obscene) {
        //faster check through cache
        if(badWordsCache.contains(word)) {
            return true;
        }

        if(obscene.getPattern().matcher(word).find()) {
            if(obscene.isObsceneWord(word)) {
                badWordsCache.add(word);
                return true;
            }
        }

        return false;
    }

    public enum EObsceneLocaleType {
        EN,
        RU
    }

    public record ObsceneBadWordSet(Pattern include, List<Pattern> excludes) {
    }

    public static class ObsceneData {
        @Getter
        private final EObsceneLocaleType locale;
        @Getter
        private final Pattern pattern;

        private final Map<String, String> equivalents = new HashMap<>();
        private final List<ObsceneBadWordSet> badWordSet = new ArrayList<>();

        public ObsceneData(@NotNull XmlParser node) {
            this.locale = EObsceneLocaleType.valueOf(node.readString("locale"));
            this.pattern = Pattern.compile(node.readString("matcher"));

            for(XmlParser childParser : node.children()) {
                switch(childParser.name()) {
                    case "equivalents":
                        for(XmlParser eqParser : childParser.children("equivalent")) {
                            final String find = eqParser.optChild("find").content().trim();
                            final String replace = eqParser.optChild("replace").content().trim();

                            this.equivalents.put(find, replace);
                        }
                        break;
                    case "badWords":
                        for(XmlParser bwParser : childParser.children("badWordSet")) {
                            if(bwParser.children("include").isEmpty() && bwParser.children("exclude").isEmpty()) {
                                final ObsceneBadWordSet badWord = new ObsceneBadWordSet(Pattern.compile(bwParser.content().trim()), Collections.emptyList());
                                this.badWordSet.add(badWord);
                                continue;
                            }

                            Pattern include = null;
                            List<Pattern> excludes = new ArrayList<>();
                            for(XmlParser inExParser : bwParser.children()) {
                                switch (inExParser.name()) {
                                    case "include":
                                        include = Pattern.compile(inExParser.content().trim());
                                        break;
                                    case "exclude":
                                        excludes.add(Pattern.compile(inExParser.content().trim()));
                                        break;
                                }
                            }

                            if(include == null) {
                                continue;
                            }

                            final ObsceneBadWordSet badWord = new ObsceneBadWordSet(include, excludes);
                            this.badWordSet.add(badWord);
                        }
                        break;
                }
            }
        }

        public boolean isApplicable(String input) {
            return this.pattern.matcher(input).find();
        }

        private String replaceWithEquivalents(String word) {
            for(Map.Entry<String, String> entry : this.equivalents.entrySet()) {
                if(word.contains(entry.getKey())) {
                    word = word.replace(entry.getKey(), entry.getValue());
                }
            }
            return word;
        }

        public boolean isObsceneWord(String word) {
            word = replaceWithEquivalents(word);

            for(ObsceneBadWordSet bw : this.badWordSet) {
                if(bw.include().matcher(word).matches()) {
                    final List<Pattern> excludes = bw.excludes();

                    // a word is obscene if it matches the include and none of the excludes
                    boolean excluded = false;
                    for(Pattern exclude : excludes) {
                        if(exclude.matcher(word).matches()) {
                            excluded = true;
                            break;
                        }
                    }
                    if(!excluded) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
