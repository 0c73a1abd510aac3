/*
 * Resolves a team name to a fixed ESPN logo URL for soccer, NFL and NBA teams. Registered names
 * and queried names both pass through the same key function. It strips accents, lowercases, and
 * drops anything outside a–z and 0–9, so variants in case, accents, spaces and punctuation reach
 * one map entry. The map is filled once, when the object is first used, with several aliases per
 * club pointing to one URL. urlFor then does a single hash lookup and returns an empty string for
 * unknown names.
 */
package com.raldenia.plus

import java.text.Normalizer
import java.util.Locale

/**
 * Mapa FIXO de brasões por NOME de equipa.
 *
 * Cobre futebol, NFL e NBA. A busca usa uma chave normalizada do nome;
 * times sem brasão mapeado aqui simplesmente ficam SEM logo ("").
 */
object TeamBadges {

    /**
     * Matches runs of Unicode mark characters, which are the combining accents that NFD
     * decomposition splits off from base letters.
     */
    private val accents = Regex("\\p{M}+")

    /** Chave estável do time: sem acento, minúsculo, só letras/números. */
    private fun key(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(accents, "")
            .lowercase(Locale.ROOT)
            .filter { it in 'a'..'z' || it in '0'..'9' }

    /**
     * Appends the given path unchanged after the ESPN teamlogos base, so each call supplies its
     * own league folder, size segment and file name.
     */
    private fun espn(team: String) = "https://a.espncdn.com/i/teamlogos/$team"

    /**
     * Built once during object initialization and exposed only as a read-only Map. Callers reach
     * it solely through key-normalized lookups.
     */
    private val byName: Map<String, String> = HashMap<String, String>().apply {
        // Normalizes each alias with key and maps it to the same URL. HashMap.put replaces any
        // earlier value, so if two names ever produce the same key, the later registration wins.
        fun register(url: String, vararg names: String) { for (n in names) put(key(n), url) }

        // ── Futebol (IDs ESPN) ──
        register(espn("soccer/500/3458.png"), "Athletico-PR", "Athletico Paranaense")
        register(espn("soccer/500/7632.png"), "Atlético-MG", "Atlético Mineiro")
        register(espn("soccer/500/9967.png"), "Bahia")
        register(espn("soccer/500/6086.png"), "Botafogo", "Botafogo-RJ")
        register(espn("soccer/500/9318.png"), "Chapecoense")
        register(espn("soccer/500/874.png"),  "Corinthians")
        register(espn("soccer/500/3456.png"), "Coritiba")
        register(espn("soccer/500/2022.png"), "Cruzeiro")
        register(espn("soccer/500/819.png"),  "Flamengo")
        register(espn("soccer/500/3445.png"), "Fluminense")
        // "Grêmio-RS" decomposes ê into e plus a combining circumflex. The mark is removed, then
        // lowercasing gives "gremio-rs", and the filter drops the hyphen to leave "gremiors".
        register(espn("soccer/500/6273.png"), "Grêmio", "Grêmio-RS")
        // Three aliases become three keys, "internacional", "internacionalrs" and
        // "sportclubinternacional", all pointing at one URL.
        register(espn("soccer/500/1936.png"), "Internacional", "Internacional-RS", "Sport Club Internacional")
        register(espn("soccer/500/9169.png"), "Mirassol")
        register(espn("soccer/500/2029.png"), "Palmeiras")
        register(espn("soccer/500/6079.png"), "Red Bull Bragantino", "Bragantino")
        register(espn("soccer/500/4936.png"), "Remo")
        register(espn("soccer/500/2674.png"), "Santos", "Santos FC")
        // "São Paulo" normalizes to "saopaulo": the tilde and the space are both removed.
        register(espn("soccer/500/2026.png"), "São Paulo")
        register(espn("soccer/500/3454.png"), "Vasco da Gama", "Vasco")
        register(espn("soccer/500/3457.png"), "Vitória", "Vitória-BA")

        register(espn("soccer/500/6154.png"),  "América Mineiro", "América-MG")
        // "Athletic-MG" keys to "athleticmg" while "Atlético-MG" keys to "atleticomg", so the two
        // clubs do not collide.
        register(espn("soccer/500/20851.png"), "Athletic-MG", "Athletic Club-MG")
        register(espn("soccer/500/10357.png"), "Atlético Goianiense", "Atlético-GO")
        register(espn("soccer/500/9966.png"),  "Avaí")
        // "Botafogo-SP" keys to "botafogosp", separate from "botafogo" and "botafogorj" registered
        // earlier.
        register(espn("soccer/500/10281.png"), "Botafogo-SP")
        register(espn("soccer/500/9970.png"),  "CRB")
        register(espn("soccer/500/9969.png"),  "Ceará")
        register(espn("soccer/500/9971.png"),  "Criciúma")
        register(espn("soccer/500/17313.png"), "Cuiabá")
        register(espn("soccer/500/6272.png"),  "Fortaleza")
        register(espn("soccer/500/3395.png"),  "Goiás")
        register(espn("soccer/500/6270.png"),  "Juventude")
        register(espn("soccer/500/17333.png"), "Londrina")
        register(espn("soccer/500/18127.png"), "Novorizontino")
        register(espn("soccer/500/7633.png"),  "Náutico")
        register(espn("soccer/500/18187.png"), "Operário PR")
        register(espn("soccer/500/3459.png"),  "Ponte Preta")
        register(espn("soccer/500/7635.png"),  "Sport", "Sport Recife")
        register(espn("soccer/500/11268.png"), "São Bernardo")
        register(espn("soccer/500/9973.png"),  "Vila Nova")

        // ── NFL ──
        register(espn("nfl/500/ari.png"), "Arizona Cardinals")
        // NFL and NBA paths reuse short codes such as atl, chi and den. Only the league folder in
        // the path keeps these URLs apart, and the full team names keep the keys apart.
        register(espn("nfl/500/atl.png"), "Atlanta Falcons")
        register(espn("nfl/500/bal.png"), "Baltimore Ravens")
        register(espn("nfl/500/buf.png"), "Buffalo Bills")
        register(espn("nfl/500/car.png"), "Carolina Panthers")
        register(espn("nfl/500/chi.png"), "Chicago Bears")
        register(espn("nfl/500/cin.png"), "Cincinnati Bengals")
        register(espn("nfl/500/cle.png"), "Cleveland Browns")
        register(espn("nfl/500/dal.png"), "Dallas Cowboys")
        register(espn("nfl/500/den.png"), "Denver Broncos")
        register(espn("nfl/500/det.png"), "Detroit Lions")
        register(espn("nfl/500/gb.png"),  "Green Bay Packers")
        register(espn("nfl/500/hou.png"), "Houston Texans")
        register(espn("nfl/500/ind.png"), "Indianapolis Colts")
        register(espn("nfl/500/jax.png"), "Jacksonville Jaguars")
        register(espn("nfl/500/kc.png"),  "Kansas City Chiefs")
        register(espn("nfl/500/lv.png"),  "Las Vegas Raiders")
        register(espn("nfl/500/lac.png"), "Los Angeles Chargers")
        register(espn("nfl/500/lar.png"), "Los Angeles Rams")
        register(espn("nfl/500/mia.png"), "Miami Dolphins")
        register(espn("nfl/500/min.png"), "Minnesota Vikings")
        register(espn("nfl/500/ne.png"),  "New England Patriots")
        register(espn("nfl/500/no.png"),  "New Orleans Saints")
        register(espn("nfl/500/nyg.png"), "New York Giants")
        register(espn("nfl/500/nyj.png"), "New York Jets")
        register(espn("nfl/500/phi.png"), "Philadelphia Eagles")
        register(espn("nfl/500/pit.png"), "Pittsburgh Steelers")
        // Digits survive the filter, so this key is "sanfrancisco49ers".
        register(espn("nfl/500/sf.png"),  "San Francisco 49ers")
        register(espn("nfl/500/sea.png"), "Seattle Seahawks")
        register(espn("nfl/500/tb.png"),  "Tampa Bay Buccaneers")
        register(espn("nfl/500/ten.png"), "Tennessee Titans")
        register(espn("nfl/500/wsh.png"), "Washington Commanders")

        // ── NBA ──
        register(espn("nba/500/atl.png"),  "Atlanta Hawks")
        register(espn("nba/500/bos.png"),  "Boston Celtics")
        register(espn("nba/500/bkn.png"),  "Brooklyn Nets")
        register(espn("nba/500/cha.png"),  "Charlotte Hornets")
        register(espn("nba/500/chi.png"),  "Chicago Bulls")
        register(espn("nba/500/cle.png"),  "Cleveland Cavaliers")
        register(espn("nba/500/dal.png"),  "Dallas Mavericks")
        register(espn("nba/500/den.png"),  "Denver Nuggets")
        register(espn("nba/500/det.png"),  "Detroit Pistons")
        register(espn("nba/500/gs.png"),   "Golden State Warriors")
        register(espn("nba/500/hou.png"),  "Houston Rockets")
        register(espn("nba/500/ind.png"),  "Indiana Pacers")
        // "LA Clippers" becomes "laclippers" and the full form becomes "losangelesclippers". Both
        // must be listed because the key does no abbreviation expansion.
        register(espn("nba/500/lac.png"),  "LA Clippers", "Los Angeles Clippers")
        register(espn("nba/500/lal.png"),  "Los Angeles Lakers")
        register(espn("nba/500/mem.png"),  "Memphis Grizzlies")
        register(espn("nba/500/mia.png"),  "Miami Heat")
        register(espn("nba/500/mil.png"),  "Milwaukee Bucks")
        register(espn("nba/500/min.png"),  "Minnesota Timberwolves")
        register(espn("nba/500/no.png"),   "New Orleans Pelicans")
        register(espn("nba/500/ny.png"),   "New York Knicks")
        register(espn("nba/500/okc.png"),  "Oklahoma City Thunder")
        register(espn("nba/500/orl.png"),  "Orlando Magic")
        register(espn("nba/500/phi.png"),  "Philadelphia 76ers")
        register(espn("nba/500/phx.png"),  "Phoenix Suns")
        register(espn("nba/500/por.png"),  "Portland Trail Blazers")
        register(espn("nba/500/sac.png"),  "Sacramento Kings")
        register(espn("nba/500/sa.png"),   "San Antonio Spurs")
        register(espn("nba/500/tor.png"),  "Toronto Raptors")
        register(espn("nba/500/utah.png"), "Utah Jazz")
        // Lookups normalize the requested name the same way. "washington wizards" or
        // "Washington-Wizards" therefore both hit this entry, and any name with no registered key
        // yields "".
        register(espn("nba/500/wsh.png"),  "Washington Wizards")
    }

    /** URL do brasão conhecido para o nome, ou "" se não mapeado. */
    fun urlFor(teamName: String): String = byName[key(teamName)].orEmpty()
}
