/*
 * Static lookup tables built once, when the class is first initialised. keyMappings translates one
 * Long code into another, emptyMappings is an empty map of the same type, and modifierMappings
 * groups pairs of codes under three int values using WireReader and KeyEntry. The class is
 * abstract and has only static fields, so it serves purely as a holder. Lookups must use Long
 * keys, and several keys share one value, so the map cannot be inverted without losing keys.
 */
package keymap;

import app.bridge.WireReader;

import java.util.HashMap;

public abstract class KeyMappings {
    /**
     * A separate empty HashMap whose contents are independent of keyMappings.
     */
    public static final HashMap<Long, Long> emptyMappings;
    /**
     * Keys must be long: get(256) with an int literal boxes to Integer, which never equals a Long,
     * so it returns null, while get(256L) returns 392961L. Absent keys also return null.
     */
    public static final HashMap<Long, Long> keyMappings;
    /**
     * Three entries, in the order built in the static block.
     */
    public static final WireReader[] modifierMappings;

    static {
        // Initial capacity 0 makes the table grow by resizing during the puts; the hint affects
        // only speed, not contents.
        HashMap<Long, Long> errorResult = new HashMap<>(0);
        errorResult.put(464L, 18L);
        errorResult.put(205L, 20L);
        errorResult.put(142L, 65666L);
        errorResult.put(143L, 65667L);
        // Keys 256–271 and 288–303 form two parallel runs: each key n and n+32 map to the same
        // value, which rises by one per step, so 256 and 288 give 392961, and 271 and 303 give
        // 392976.
        errorResult.put(256L, 392961L);
        errorResult.put(288L, 392961L);
        errorResult.put(257L, 392962L);
        errorResult.put(289L, 392962L);
        errorResult.put(258L, 392963L);
        errorResult.put(290L, 392963L);
        errorResult.put(259L, 392964L);
        errorResult.put(291L, 392964L);
        errorResult.put(260L, 392965L);
        errorResult.put(292L, 392965L);
        errorResult.put(261L, 392966L);
        errorResult.put(293L, 392966L);
        errorResult.put(262L, 392967L);
        errorResult.put(294L, 392967L);
        errorResult.put(263L, 392968L);
        errorResult.put(295L, 392968L);
        errorResult.put(264L, 392969L);
        errorResult.put(296L, 392969L);
        errorResult.put(265L, 392970L);
        errorResult.put(297L, 392970L);
        errorResult.put(266L, 392971L);
        errorResult.put(298L, 392971L);
        errorResult.put(267L, 392972L);
        errorResult.put(299L, 392972L);
        errorResult.put(268L, 392973L);
        errorResult.put(300L, 392973L);
        errorResult.put(269L, 392974L);
        errorResult.put(301L, 392974L);
        errorResult.put(270L, 392975L);
        errorResult.put(302L, 392975L);
        errorResult.put(271L, 392976L);
        errorResult.put(303L, 392976L);
        // Keys 304–318 continue with 392977–392991, but not in key order: 304, 305 and 306 take
        // the first three values, then 310, 312, 316, 311, 313, 314, 315, 317, 318, 307, 308, 309
        // take the rest, so a value cannot be worked out from its key.
        errorResult.put(304L, 392977L);
        errorResult.put(305L, 392978L);
        errorResult.put(306L, 392979L);
        errorResult.put(310L, 392980L);
        errorResult.put(312L, 392981L);
        errorResult.put(316L, 392982L);
        errorResult.put(311L, 392983L);
        errorResult.put(313L, 392984L);
        errorResult.put(314L, 392985L);
        errorResult.put(315L, 392986L);
        errorResult.put(317L, 392987L);
        errorResult.put(318L, 392988L);
        errorResult.put(307L, 392989L);
        errorResult.put(308L, 392990L);
        errorResult.put(309L, 392991L);
        // From here the values climb from 458756 mostly one per entry while the keys are
        // scattered: 30 gives 458756 and 48 gives 458757.
        errorResult.put(30L, 458756L);
        errorResult.put(48L, 458757L);
        errorResult.put(46L, 458758L);
        errorResult.put(32L, 458759L);
        errorResult.put(18L, 458760L);
        errorResult.put(33L, 458761L);
        errorResult.put(34L, 458762L);
        errorResult.put(35L, 458763L);
        errorResult.put(23L, 458764L);
        errorResult.put(36L, 458765L);
        errorResult.put(37L, 458766L);
        errorResult.put(38L, 458767L);
        errorResult.put(50L, 458768L);
        errorResult.put(49L, 458769L);
        errorResult.put(24L, 458770L);
        errorResult.put(25L, 458771L);
        errorResult.put(16L, 458772L);
        errorResult.put(19L, 458773L);
        errorResult.put(31L, 458774L);
        errorResult.put(20L, 458775L);
        errorResult.put(22L, 458776L);
        errorResult.put(47L, 458777L);
        errorResult.put(17L, 458778L);
        errorResult.put(45L, 458779L);
        errorResult.put(21L, 458780L);
        errorResult.put(44L, 458781L);
        // Keys 2 through 11 map to the consecutive values 458782 through 458791.
        errorResult.put(2L, 458782L);
        errorResult.put(3L, 458783L);
        errorResult.put(4L, 458784L);
        errorResult.put(5L, 458785L);
        errorResult.put(6L, 458786L);
        errorResult.put(7L, 458787L);
        errorResult.put(8L, 458788L);
        errorResult.put(9L, 458789L);
        errorResult.put(10L, 458790L);
        errorResult.put(11L, 458791L);
        errorResult.put(28L, 458792L);
        errorResult.put(1L, 458793L);
        errorResult.put(14L, 458794L);
        errorResult.put(15L, 458795L);
        errorResult.put(57L, 458796L);
        errorResult.put(12L, 458797L);
        errorResult.put(13L, 458798L);
        errorResult.put(26L, 458799L);
        errorResult.put(27L, 458800L);
        // Keys 43 and 86 share 458801; no entry anywhere yields 458802, so the next value, 458803
        // for key 39, skips one.
        errorResult.put(43L, 458801L);
        errorResult.put(86L, 458801L);
        errorResult.put(39L, 458803L);
        errorResult.put(40L, 458804L);
        errorResult.put(41L, 458805L);
        errorResult.put(51L, 458806L);
        errorResult.put(52L, 458807L);
        errorResult.put(53L, 458808L);
        // Keys 58 through 68 map to 458809 through 458819, one apart.
        errorResult.put(58L, 458809L);
        errorResult.put(59L, 458810L);
        errorResult.put(60L, 458811L);
        errorResult.put(61L, 458812L);
        errorResult.put(62L, 458813L);
        errorResult.put(63L, 458814L);
        errorResult.put(64L, 458815L);
        errorResult.put(65L, 458816L);
        errorResult.put(66L, 458817L);
        errorResult.put(67L, 458818L);
        errorResult.put(68L, 458819L);
        errorResult.put(87L, 458820L);
        errorResult.put(88L, 458821L);
        errorResult.put(99L, 458822L);
        errorResult.put(70L, 458823L);
        // Values shared by two keys start here: 119 and 411 give 458824, 104 and 177 give 458827,
        // and 109 and 178 give 458830.
        errorResult.put(119L, 458824L);
        errorResult.put(411L, 458824L);
        errorResult.put(110L, 458825L);
        errorResult.put(102L, 458826L);
        errorResult.put(104L, 458827L);
        errorResult.put(177L, 458827L);
        errorResult.put(111L, 458828L);
        errorResult.put(107L, 458829L);
        errorResult.put(109L, 458830L);
        errorResult.put(178L, 458830L);
        errorResult.put(106L, 458831L);
        errorResult.put(105L, 458832L);
        errorResult.put(108L, 458833L);
        errorResult.put(103L, 458834L);
        errorResult.put(69L, 458835L);
        errorResult.put(98L, 458836L);
        errorResult.put(55L, 458837L);
        errorResult.put(74L, 458838L);
        errorResult.put(78L, 458839L);
        errorResult.put(96L, 458840L);
        errorResult.put(79L, 458841L);
        errorResult.put(80L, 458842L);
        errorResult.put(81L, 458843L);
        errorResult.put(75L, 458844L);
        errorResult.put(76L, 458845L);
        errorResult.put(77L, 458846L);
        errorResult.put(71L, 458847L);
        errorResult.put(72L, 458848L);
        errorResult.put(73L, 458849L);
        errorResult.put(82L, 458850L);
        errorResult.put(83L, 458851L);
        // Keys 127 and 139 both give 458853, and 116 and 152 both give 458854.
        errorResult.put(127L, 458853L);
        errorResult.put(139L, 458853L);
        errorResult.put(116L, 458854L);
        errorResult.put(152L, 458854L);
        errorResult.put(117L, 458855L);
        // Keys 183 through 194 map to 458856 through 458867, one apart.
        errorResult.put(183L, 458856L);
        errorResult.put(184L, 458857L);
        errorResult.put(185L, 458858L);
        errorResult.put(186L, 458859L);
        errorResult.put(187L, 458860L);
        errorResult.put(188L, 458861L);
        errorResult.put(189L, 458862L);
        errorResult.put(190L, 458863L);
        errorResult.put(191L, 458864L);
        errorResult.put(192L, 458865L);
        errorResult.put(193L, 458866L);
        errorResult.put(194L, 458867L);
        errorResult.put(134L, 458868L);
        errorResult.put(138L, 458869L);
        errorResult.put(353L, 458871L);
        errorResult.put(129L, 458873L);
        errorResult.put(131L, 458874L);
        errorResult.put(137L, 458875L);
        errorResult.put(133L, 458876L);
        errorResult.put(135L, 458877L);
        errorResult.put(136L, 458878L);
        errorResult.put(113L, 458879L);
        errorResult.put(115L, 458880L);
        errorResult.put(114L, 458881L);
        errorResult.put(95L, 458885L);
        errorResult.put(121L, 458885L);
        errorResult.put(89L, 458887L);
        errorResult.put(124L, 458889L);
        errorResult.put(92L, 458890L);
        errorResult.put(94L, 458891L);
        errorResult.put(90L, 458898L);
        errorResult.put(91L, 458899L);
        errorResult.put(130L, 458915L);
        errorResult.put(179L, 458934L);
        errorResult.put(180L, 458935L);
        // These eight keys map to 458976–458983; six of those values (458976–458978 and
        // 458980–458982) reappear as the first element of the KeyEntry pairs in modifierMappings,
        // so changing them here needs the same change there.
        errorResult.put(29L, 458976L);
        errorResult.put(42L, 458977L);
        errorResult.put(56L, 458978L);
        errorResult.put(125L, 458979L);
        errorResult.put(97L, 458980L);
        errorResult.put(54L, 458981L);
        errorResult.put(100L, 458982L);
        errorResult.put(126L, 458983L);
        // Values from 786528 upward follow, with more shared values: 200 and 207, 128 and 166, 161
        // and 162, 155 and 215, and 160 and 206 each give one value.
        errorResult.put(358L, 786528L);
        errorResult.put(370L, 786529L);
        errorResult.put(225L, 786543L);
        errorResult.put(224L, 786544L);
        errorResult.put(405L, 786563L);
        errorResult.put(174L, 786580L);
        errorResult.put(402L, 786588L);
        errorResult.put(403L, 786589L);
        errorResult.put(200L, 786608L);
        errorResult.put(207L, 786608L);
        errorResult.put(201L, 786609L);
        errorResult.put(167L, 786610L);
        errorResult.put(208L, 786611L);
        errorResult.put(168L, 786612L);
        errorResult.put(163L, 786613L);
        errorResult.put(165L, 786614L);
        errorResult.put(128L, 786615L);
        errorResult.put(166L, 786615L);
        errorResult.put(161L, 786616L);
        errorResult.put(162L, 786616L);
        errorResult.put(164L, 786637L);
        errorResult.put(209L, 786661L);
        errorResult.put(155L, 786826L);
        errorResult.put(215L, 786826L);
        errorResult.put(429L, 786829L);
        errorResult.put(397L, 786830L);
        errorResult.put(583L, 786891L);
        errorResult.put(160L, 786947L);
        errorResult.put(206L, 786947L);
        errorResult.put(210L, 786952L);
        errorResult.put(217L, 786977L);
        errorResult.put(159L, 786981L);
        errorResult.put(156L, 786986L);
        errorResult.put(182L, 787065L);
        // The field is assigned only after every put, and class initialisation finishes before any
        // other class can read it, so readers never see a partly filled table.
        keyMappings = errorResult;
        emptyMappings = new HashMap<>();
        // The three WireReader ints are 4096, 1 and 2, each paired with two KeyEntry pairs: 458976
        // with 458980, 458977 with 458981, and 458978 with 458982. The second longs run 8589934848
        // to 8589934853, one apart in listing order.
        modifierMappings = new WireReader[]{new WireReader(4096, new KeyEntry[]{new KeyEntry(458976L, 8589934848L), new KeyEntry(458980L, 8589934849L)}), new WireReader(1, new KeyEntry[]{new KeyEntry(458977L, 8589934850L), new KeyEntry(458981L, 8589934851L)}), new WireReader(2, new KeyEntry[]{new KeyEntry(458978L, 8589934852L), new KeyEntry(458982L, 8589934853L)})};
    }
}
