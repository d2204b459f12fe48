/**
 * Builds a character table and a reordered key string, each turned into a char array in the
 * constructor.
 */
final class CharTable {

	CharTable() {
		// Zeichentabelle und eine Permutation davon
		String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWäöüßÄÖÜ& ";
		// toCharArray returns a new array, so changes to CHARS leave ALPHABET untouched.
		char CHARS[] = ALPHABET.toCharArray();
		
		String KEY = "DPWq\u00dcOhbdlgIuR\u00dfKoCA\u00fcL\u00f6mk\u00c4QUs iFVNrSvcpT&MJewyn\u00d6f\u00e4azGxtjHEB";
		char ENCRYPTED[] = KEY.toCharArray();
	}
}
