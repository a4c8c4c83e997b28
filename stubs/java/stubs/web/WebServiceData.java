/*
 * Stand-in for the app's web service (see WebServiceStub): the answers themselves, computed
 * from the files in stubs/data/web/ and from today's date in the JVM's default time zone (the
 * zone the app reads the dates in). Every value the app reads is sent as a JSON string.
 */
package stubs.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Builds the service's answers from local data files and today's date, not from a live source.
 * Public holidays come from fixed dates plus the Easter computation. School holidays, events,
 * moods, cinemas and films come from files in the data directory. Event and mood dates are day
 * offsets from today, so their answers move with the current date. Weather is generated from each
 * commune's January and July figures, mixed with a random generator seeded by commune code and
 * day, so the same commune, day and data file always give the same forecast.
 */
final class WebServiceData {

	static final String PHOTO_URL = "http://smartagenda.cityvox.com/photos/";

	private static final String[] WIND_DIRECTIONS = { "Nord", "Nord-Est", "Est", "Sud-Est", "Sud", "Sud-Ouest", "Ouest",
			"Nord-Ouest" };

	private WebServiceData() {
	}

	private static ZoneId zone() {
		return ZoneId.systemDefault();
	}

	private static LocalDate today() {
		return LocalDate.now(zone());
	}

	/** Epoch seconds of local midnight, as the app's string. */
	private static String midnight(LocalDate day) {
		return Long.toString(day.atStartOfDay(zone()).toEpochSecond());
	}

	//
	// jours-feries: [{"day", "title"}] for this year and the next
	//

	static List<Object> holidays() {
		List<Object> result = new ArrayList<Object>();
		int year = today().getYear();
		for (int y = year; y <= year + 1; y++) {
			LocalDate easter = easterSunday(y);
			Object[][] days = { { LocalDate.of(y, 1, 1), "Jour de l'an" }, { easter.plusDays(1), "Lundi de Pâques" },
					{ LocalDate.of(y, 5, 1), "Fête du Travail" }, { LocalDate.of(y, 5, 8), "Victoire 1945" },
					{ easter.plusDays(39), "Ascension" }, { easter.plusDays(50), "Lundi de Pentecôte" },
					{ LocalDate.of(y, 7, 14), "Fête nationale" }, { LocalDate.of(y, 8, 15), "Assomption" },
					{ LocalDate.of(y, 11, 1), "Toussaint" }, { LocalDate.of(y, 11, 11), "Armistice 1918" },
					{ LocalDate.of(y, 12, 25), "Noël" } };
			Arrays.sort(days, Comparator.comparing(d -> (LocalDate) d[0]));
			for (Object[] d : days) {
				result.add(row("day", midnight((LocalDate) d[0]), "title", d[1]));
			}
		}
		return result;
	}

	/** Gregorian Easter Sunday (anonymous Gregorian algorithm). */
	static LocalDate easterSunday(int y) {
		int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4;
		int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31, day = (h + l - 7 * m + 114) % 31 + 1;
		return LocalDate.of(y, month, day);
	}

	//
	// vacances-scolaires: {"A": [{"startDate", "endDate", "title", "zone"}], "B": ..., "C": ...}
	//

	static Map<String, Object> schoolHolidays() {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (String zoneName : new String[] { "A", "B", "C" }) {
			result.put(zoneName, new ArrayList<Object>());
		}
		for (String[] f : table("vacances-scolaires.csv")) {
			@SuppressWarnings("unchecked")
			List<Object> periods = (List<Object>) result.computeIfAbsent(f[0], z -> new ArrayList<Object>());
			periods.add(row("startDate", midnight(LocalDate.parse(f[2])), "endDate", midnight(LocalDate.parse(f[3])),
					"title", f[1], "zone", f[0]));
		}
		return result;
	}

	//
	// Meteo/getPrevisionMeteo: 7 rows from today, none for an unknown commune
	//

	static List<Object> weather(String insee) {
		List<Object> rows = new ArrayList<Object>();
		String[] c = commune(insee);
		if (c == null) {
			return rows;
		}
		int janLow = Integer.parseInt(c[5]), janHigh = Integer.parseInt(c[6]);
		int julLow = Integer.parseInt(c[7]), julHigh = Integer.parseInt(c[8]);
		int wet = Integer.parseInt(c[9]), wind = Integer.parseInt(c[10]);
		DateTimeFormatter iso = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx");
		for (int n = 0; n < 7; n++) {
			LocalDate day = today().plusDays(n);
			Random random = new Random(c[0].hashCode() * 1_000_003L + day.toEpochDay());
			// 0 in mid-January, 1 in mid-July.
			double summer = (1 - Math.cos(2 * Math.PI * (day.getDayOfYear() - 15) / 365.0)) / 2;
			int low = (int) Math.round(janLow + summer * (julLow - janLow)) + random.nextInt(5) - 2;
			int high = Math.max(low + 2, (int) Math.round(janHigh + summer * (julHigh - janHigh)) + random.nextInt(5) - 2);
			int roll = random.nextInt(100);
			String icon, sky, precip;
			if (roll < wet) {
				int amount = 1 + random.nextInt(12);
				if (high <= 2) {
					icon = "neige";
					sky = "Chutes de neige";
					precip = "Neige : " + amount + " cm";
				} else if (summer > 0.6 && random.nextInt(100) < 35) {
					icon = "orage";
					sky = "Orages";
					precip = "Pluie : " + amount + " mm";
				} else {
					icon = "pluie";
					sky = "Ciel couvert et pluvieux";
					precip = "Pluie : " + amount + " mm";
				}
			} else if (roll < wet + 10 && summer < 0.5) {
				icon = "brouillard";
				sky = "Brouillard matinal";
				precip = "Pas de précipitations";
			} else if (roll < wet + 40) {
				icon = "nuageux";
				sky = "Ciel nuageux";
				precip = "Pas de précipitations";
			} else {
				icon = "soleil";
				sky = "Ciel ensoleillé";
				precip = "Pas de précipitations";
			}
			int windSpeed = Math.max(0, wind + random.nextInt(21) - 10);
			int comfort = (low + 2 * high) / 3 - windSpeed / 15;
			String temp = high <= 0 ? "Froid glacial" : high <= 8 ? "Froid" : high <= 16 ? "Frais" : high <= 25 ? "Doux" : "Chaud";
			rows.add(row("date_controle", day.atStartOfDay(zone()).format(iso), "low_temp", low + " C", "high_temp",
					high + " C", "comfort", comfort + " C", "wind_long", WIND_DIRECTIONS[random.nextInt(8)], "wind_speed",
					windSpeed + " km/h", "icon_name", icon, "precip", precip, "sky", sky, "temp",
					temp + ", entre " + low + " et " + high + " C"));
		}
		return rows;
	}

	//
	// EveSmartAgenda/getEves and getEnvies
	//

	static List<Object> events(int limit) {
		return fromRecords("events.txt", limit, "dat_hor_debevelieu", "dat_hor_finevelieu");
	}

	static List<Object> moods(int limit) {
		return fromRecords("moods.txt", limit, "startdate", "enddate");
	}

	private static List<Object> fromRecords(String file, int limit, String startKey, String endKey) {
		List<Object> rows = new ArrayList<Object>();
		for (Map<String, String> record : records(file)) {
			if (rows.size() >= limit) {
				break;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, String> e : record.entrySet()) {
				switch (e.getKey()) {
				case "start":
					row.put(startKey, relative(e.getValue(), LocalTime.MIDNIGHT));
					break;
				case "end":
					row.put(endKey, relative(e.getValue(), LocalTime.of(23, 59)));
					break;
				case "photo":
					row.put("photo_path_cit", PHOTO_URL + e.getValue() + ".png");
					break;
				default:
					row.put(e.getKey(), e.getValue());
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/** "3" or "3 20:30": days from today and an optional local time, as epoch seconds. */
	private static String relative(String value, LocalTime defaultTime) {
		String[] parts = value.trim().split("\\s+");
		LocalTime time = parts.length > 1 ? LocalTime.parse(parts[1]) : defaultTime;
		return Long.toString(today().plusDays(Long.parseLong(parts[0])).atTime(time).atZone(zone()).toEpochSecond());
	}

	//
	// Cinema/getFilms: {"results": [...]} or null when no cinema matches
	//

	/**
	 * Without a radius ("rayon" absent, or not above 0), the cinemas of the commune; with one, the
	 * cinemas within that many metres of wgsLat/wgsLon (the commune's own coordinates when those
	 * are missing or "null"). One row per film, nearest cinema first; null when nothing shows.
	 */
	static Map<String, Object> films(String insee, String rayon, String lat, String lon, int limit) {
		double radius = parse(rayon);
		double[] centre = null;
		if (radius > 0) {
			double la = parse(lat), lo = parse(lon);
			String[] c = commune(insee);
			if (!Double.isNaN(la) && !Double.isNaN(lo)) {
				centre = new double[] { la, lo };
			} else if (c != null) {
				centre = new double[] { Double.parseDouble(c[3]), Double.parseDouble(c[4]) };
			} else {
				return null;
			}
		}
		List<Map<String, String>> cinemas = new ArrayList<Map<String, String>>();
		for (Map<String, String> cinema : records("cinemas.txt")) {
			double distance = centre == null ? 0
					: distanceMetres(centre[0], centre[1], Double.parseDouble(cinema.get("lat")), Double.parseDouble(cinema.get("lon")));
			cinema.put("distance", Double.toString(distance));
			if (centre == null ? cinema.get("insee").equals(insee) : distance <= radius) {
				cinemas.add(cinema);
			}
		}
		cinemas.sort(Comparator.comparingDouble(ci -> Double.parseDouble(ci.get("distance"))));

		Map<String, Map<String, String>> films = new LinkedHashMap<String, Map<String, String>>();
		for (Map<String, String> film : records("films.txt")) {
			films.put(film.get("id"), film);
		}
		Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, String> cinema : cinemas) {
			for (String id : cinema.get("films").split(",")) {
				Map<String, String> film = films.get(id.trim());
				if (film == null || (!rows.containsKey(film.get("id")) && rows.size() >= limit)) {
					continue;
				}
				Map<String, Object> row = rows.get(film.get("id"));
				if (row == null) {
					row = new LinkedHashMap<String, Object>();
					row.put("nomEve", film.get("nomEve"));
					row.put("textDesc", film.get("textDesc"));
					row.put("dureeeve", film.get("dureeeve"));
					row.put("urlPhoto", PHOTO_URL + film.get("photo") + ".png");
					row.put("programmation", new ArrayList<Object>());
					rows.put(film.get("id"), row);
				}
				@SuppressWarnings("unchecked")
				List<Object> showings = (List<Object>) row.get("programmation");
				showings.add(row("placeName", cinema.get("name"), "placeCity", cinema.get("city"), "placeAddress",
						cinema.get("address") + ", " + cinema.get("cp") + " " + cinema.get("city"), "hours",
						new ArrayList<Object>(Arrays.asList(film.get("hours").split(",")))));
			}
		}
		if (rows.isEmpty()) {
			return null;
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("results", new ArrayList<Object>(rows.values()));
		return data;
	}

	private static double parse(String number) {
		try {
			return number == null ? Double.NaN : Double.parseDouble(number.trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Haversine distance on a 6371 km sphere. */
	static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	//
	// Data files
	//

	private static String[] commune(String insee) {
		for (String[] c : table("communes.csv")) {
			if (c[0].equals(insee)) {
				return c;
			}
		}
		return null;
	}

	private static Map<String, Object> row(Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int k = 0; k < keysAndValues.length; k += 2) {
			row.put((String) keysAndValues[k], keysAndValues[k + 1]);
		}
		return row;
	}

	/** Lines of a ';'-separated file, without comments and blank lines. */
	private static List<String[]> table(String file) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : lines(file)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] fields = line.split(";", -1);
				for (int k = 0; k < fields.length; k++) {
					fields[k] = fields[k].trim();
				}
				rows.add(fields);
			}
		}
		return rows;
	}

	/** Blocks of "key = value" lines separated by blank lines; '#' starts a comment line. */
	private static List<Map<String, String>> records(String file) {
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		Map<String, String> current = null;
		for (String line : lines(file)) {
			if (line.startsWith("#")) {
				continue;
			}
			int eq = line.indexOf('=');
			if (line.isBlank() || eq < 0) {
				current = null;
				continue;
			}
			if (current == null) {
				current = new LinkedHashMap<String, String>();
				records.add(current);
			}
			current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return records;
	}

	private static List<String> lines(String file) {
		try {
			return Files.readAllLines(dataDir().resolve(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("stand-in data file missing: " + dataDir().resolve(file), e);
		}
	}

	/**
	 * The stubs.web.data property, else stubs/data/web under the working directory, else under the
	 * nearest parent of the compiled classes that has one.
	 */
	static Path dataDir() {
		String configured = System.getProperty(WebServiceStub.DATA_PROPERTY);
		if (configured != null) {
			return Paths.get(configured);
		}
		Path local = Paths.get("stubs", "data", "web");
		if (Files.isDirectory(local)) {
			return local;
		}
		try {
			Path code = Paths.get(WebServiceData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (Path d = code; d != null; d = d.getParent()) {
				Path candidate = d.resolve(local);
				if (Files.isDirectory(candidate)) {
					return candidate;
				}
			}
		} catch (Exception e) {
			// fall through to the working directory
		}
		return local;
	}
}
