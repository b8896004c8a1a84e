/*
 * Compiles semicolon-terminated arithmetic statements into a flat postfix code list and runs that
 * list on a small stack machine over double values and a bank of numbered variables. Compile or
 * AddCompile drives GetToken and a recursive-descent chain (AssignExp, ConditionalExp,
 * RelationalExp, ArithmeticalExp, Term, PowFactor, Factor, VarArray), which appends EXP_CODE
 * entries to m_OpList in Pass1. Pass2 then patches the jump targets of the ?: branches. Evaluate,
 * or repeated EvalOneStep calls, walks the list with m_posList as program counter, pushing and
 * popping m_pStack and reading or writing m_Var, and leaves the last statement's value in m_Ans.
 * When m_bOptConst is set, the parser folds operations whose operands are all constants by running
 * EvalOperator or EvalFunc on that same stack during compilation, so the stack must exist before
 * Pass1 starts.
 */
package mie_u.mach.robot.expression;

import java.util.ArrayList;

public class Expression_v11 {

	// 定数表現用トークンコード
	public static final int TOKEN_VAR		= 0x0500;		///< 変数名
	public static final int TOKEN_FUNC		= 0x0900;		///< 関数名
	public static final int TOKEN_CONST	= 0x0400;		///< 定数 (浮動小数点表現)
	public static final int TOKEN_IF		= 0x0A00;		///< 条件分岐(if)
	public static final int TOKEN_ELSE		= 0x0B00;		///< 条件分岐(else)
	public static final int TOKEN_ENDIF	= 0x0C00;		///< 条件分岐(endif)
	public static final int TOKEN_ELSEIF	= 0x0D00;		///< 条件分岐(elseif)
	public static final int TOKEN_ASGN		= 0x0700;		///< 変数名への代入
	public static final int TOKEN_ASGNARY	= 0x0800;		///< 配列要素への代入
	public static final int TOKEN_ARY		= 0x0600;		///< 配列要素
	public static final int TOKEN_WORD		= 0x0200;		///< 予約語(レジスタ名など)
	public static final int TOKEN_STR		= 0x0300;		///< 文字列(非対応)
	public static final int TOKEN_CMT		= 0x0100;		///< コメント(非対応)
	public static final int TOKEN_EOD		= 0xFE00;		///< データ終端コード
	public static final int TOKEN_EOL		= 0xFF00;		///< 行終端コード
	/**
	 * Plain one-character operators are stored as their own character code, whose upper byte is
	 * zero, so '+' is 0x2B and falls into this kind; EvalOneStep sends every code of this kind to
	 * EvalOperator.
	 */
	public static final int TOKEN_OP		= 0x0000;		///< 演算子

	// 特殊文字(記号)コード
	public static final int TOKEN_EQ		= 0x0080;	///< ==
	/**
	 * The two-character comparisons use 0x80-0x83, above printable ASCII, so they share the zero
	 * upper byte without colliding with any single-character operator code.
	 */
	public static final int TOKEN_NE		= 0x0081;	///< !=
	public static final int TOKEN_LE		= 0x0082;	///< <=
	public static final int TOKEN_GE		= 0x0083;	///< >=

	/**
	 * code & TOKEN_MASK gives the kind and code & ~TOKEN_MASK gives the sub-ID.
	 */
	public static final int TOKEN_MASK		= 0xFF00;		///< トークン部ビットマスク
	/**
	 * Starts an array-element reference such as @[2], which reads the same slot as variable C.
	 */
	public static final char TOKEN_ARY_CHR = '@';

	/// 関数識別コード
	public static final int FUNC_NULL		= 0;		///< 未定義値またはエラー
	public static final int FUNC_ABS		= 1;		///< 絶対値
	public static final int FUNC_SGN		= 2;		///< 符号
	public static final int FUNC_CEIL		= 3;		///< 天井
	public static final int FUNC_FLOOR		= 4;		///< 床
	public static final int FUNC_MOD		= 5;		///< 剰余
	public static final int FUNC_SQRT		= 6;		///< 平方根
	public static final int FUNC_EXP		= 7;		///< 指数関数
	public static final int FUNC_LOG		= 8;		///< 自然対数
	public static final int FUNC_LOG10		= 9;		///< 常用対数
	public static final int FUNC_MIN		= 10;		///< 小さい方
	public static final int FUNC_MAX		= 11;		///< 大きい方
	public static final int FUNC_RAND		= 12;		///< 乱数
	public static final int FUNC_SIN		= 13;		///< 正弦
	public static final int FUNC_COS		= 14;		///< 余弦
	public static final int FUNC_TAN		= 15;		///< 正接
	public static final int FUNC_ASIN		= 16;		///< 逆正弦
	public static final int FUNC_ACOS		= 17;		///< 逆余弦
	public static final int FUNC_ATAN		= 18;		///< 逆正接
	public static final int FUNC_ATAN2		= 19;		///< ２引数逆正接
	public static final int FUNC_SINH		= 20;		///< 双曲線正弦
	public static final int FUNC_COSH		= 21;		///< 双曲線余弦
	public static final int FUNC_TANH		= 22;		///< 双曲線正接
	public static final int FUNC_J0			= 23;		///< 第一種ベッセル関数
	public static final int FUNC_J1			= 24;		///< 第一種ベッセル関数
	public static final int FUNC_JN			= 25;		///< 第一種ベッセル関数
	public static final int FUNC_Y0			= 26;		///< 第二種ベッセル関数
	public static final int FUNC_Y1			= 27;		///< 第二種ベッセル関数
	public static final int FUNC_YN			= 28;		///< 第二種ベッセル関数
	public static final int FUNC_GAMMA		= 29;		///< ガンマ関数の絶対値
	public static final int FUNC_LGAMMA		= 30;		///< ガンマ関数の絶対値の自然対数
	public static final int FUNC_IF			= 31;		///< 第１引数が０なら第３引数を、非０なら第２引数を選択

	/**
	 * Size of m_Var: letters A-Z map to slots 0-25, and slots 26-29 are reachable only through
	 * @[index].
	 */
	public static final int EXP_MAX_VAR	= 30;				///< 使用可能変数の上限
	/**
	 * A longer word is truncated to 39 characters plus a terminating zero, though scanning still
	 * runs to the word's end.
	 */
	public static final int EXP_TOKEN_MAX_WORD	= 40;			///< ワードバッファの大きさ

	public static final double EX = 2.71828182845904523536028747135;
	public static final double PI = 3.14159265358979323846264338328;
	public static final double GAMMA = 0.577215664901532860606512090082;
	public static final double FUNC_EPS = 1.0e-7;	///< 微小値
	/**
	 * EvalFunc returns this for a zero MOD divisor, a negative SQRT, LOG or LOG10 argument, and an
	 * ASIN or ACOS argument outside [-1, 1].
	 */
	public static final double FUNC_ERRVAL = 0.00000;	///< エラー時の戻り値
	
	/**
	 * Holds the source text with a '\0' appended by AddCompile; every scanning loop relies on that
	 * terminator to stop.
	 */
	protected char[] m_pSrcBuff;				///< 評価式バッファポインタ
	/**
	 * Index of the next unread character; GetToken advances it and GetParsePos reports it as the
	 * error end.
	 */
	protected int m_pToken;						///< 現在のトークン選択位置カーソル
	/**
	 * Start of the most recent token, reported by GetParsePos as the error start.
	 */
	protected int m_pPrevToken;					///< 一つ前のトークンカーソル
	/**
	 * Zero-terminated text of the current token, uppercased for words; VarArray and Factor read it
	 * to spot PI, function names and the variable letter.
	 */
	protected char[] m_szToken;					///< ワードバッファ
	/**
	 * Code of the current token as returned by GetToken: a TOKEN_* kind or a raw character code.
	 */
	protected int m_nTokenID;					///< トークン種類
	protected double m_TokenValue;				///< 数字トークンの場合の値
	/**
	 * Current ?: depth while parsing; each IF/ELSE/ENDIF triple carries it as its sub-ID so Pass2
	 * can pair them.
	 */
	protected int m_nLevel; 					///< 条件演算子の深さ
	
	/**
	 * Compiled program in postfix order, with a TOKEN_EOL code after each statement.
	 */
	protected CodeList m_OpList;							///< プログラムコードリスト
	/**
	 * Shared by the VM and by compile-time constant folding; only entries below m_nStackPtr are
	 * live.
	 */
	protected double[] m_pStack;				///< VM用スタック
	protected int m_nStackPtr;					///< VM用スタック作業ポインタ
	/**
	 * Capacity bound checked by PushValue: 5 during compilation, the code count once evaluation
	 * starts.
	 */
	protected int m_nStackMax;					///< VM用スタック上限
	protected double m_Var[];					///< 変数領域

	protected double m_Ans;						///< 評価値
	/**
	 * False after a parse or Pass2 error, or after Evaluate finds values left on the stack;
	 * EvalOneStep refuses to run while it is false.
	 */
	protected boolean m_bOk;						///< エラーフラグ
	/**
	 * Program counter: index of the next code to run, or -1 meaning the next step starts a fresh
	 * run.
	 */
	protected int m_posList;					///< リスト位置
	protected boolean m_bOptConst;				///< 定数演算結果事前評価フラグ

	/**
	 * 関数テーブル構造体
	 */
	public class FUNC_TABLE {
		public String m_szName;							///< 関数名
		public int m_ID;							///< 関数名ＩＤ
		public int m_nArg;							///< 関数引数の数

		public FUNC_TABLE(String szName, int ID, int nArg) {
			m_szName = szName;
			m_ID = ID;
			m_nArg = nArg;
		}
	}
	/**
	 * Names are matched against the uppercased word; Factor reads exactly m_nArg comma-separated
	 * arguments for each one.
	 */
	public final FUNC_TABLE s_FuncTable[] = {
			new FUNC_TABLE("ABS",	FUNC_ABS,	1),		// 絶対値
			new FUNC_TABLE("SGN",	FUNC_SGN,	1),		// 符号
			new FUNC_TABLE("CEIL",	FUNC_CEIL,	1),		// 天井
			new FUNC_TABLE("FLOOR",	FUNC_FLOOR,	1),		// 床
			new FUNC_TABLE("MOD",	FUNC_MOD,	2),		// 剰余
			new FUNC_TABLE("SQRT",	FUNC_SQRT,	1),		// 平方根
			new FUNC_TABLE("EXP",	FUNC_EXP,	1),		// 指数関数
			new FUNC_TABLE("LOG",	FUNC_LOG,	1),		// 自然対数
			new FUNC_TABLE("LOG10",	FUNC_LOG10,	1),		// 常用対数
			new FUNC_TABLE("MIN",	FUNC_MIN,	2),		// 小さい方
			new FUNC_TABLE("MAX",	FUNC_MAX,	2),		// 大きい方
			new FUNC_TABLE("RAND",	FUNC_RAND,	1),		// 乱数
			new FUNC_TABLE("SIN",	FUNC_SIN,	1),		// 正弦
			new FUNC_TABLE("COS",	FUNC_COS,	1),		// 余弦
			new FUNC_TABLE("TAN",	FUNC_TAN,	1),		// 正接
			new FUNC_TABLE("ASIN",	FUNC_ASIN,	1),		// 逆正弦
			new FUNC_TABLE("ACOS",	FUNC_ACOS,	1),		// 逆余弦
			new FUNC_TABLE("ATAN",	FUNC_ATAN,	1),		// 逆正接
			new FUNC_TABLE("ATAN2",	FUNC_ATAN2,	2),		// ２引数逆正接
			new FUNC_TABLE("SINH",	FUNC_SINH,	1),		// 双曲線正弦
			new FUNC_TABLE("COSH",	FUNC_COSH,	1),		// 双曲線余弦
			new FUNC_TABLE("TANH",	FUNC_TANH,	1),		// 双曲線正接
			new FUNC_TABLE("IF",	FUNC_IF,	3),		// 条件式
			};

	/**
	 * プログラムコード構造体
	 * ＩＤと値の組になる
	 */
	public class EXP_CODE {
		/**
		 * Kind in the upper byte and sub-ID in the lower; operators hold their raw character code.
		 */
		public int m_nID;					///< コードＩＤ
		/**
		 * Read only for TOKEN_CONST codes.
		 */
		public double m_Value;				///< 値
		public int m_nValue;				///< 精度１でのコード値
		/**
		 * Jump target set by Pass2: for an IF, the index just past its ELSE; for an ELSE, the
		 * index just past its ENDIF.
		 */
		public int m_Pos;					///< リスト位置
	}
	/**
	 * During constant folding the last element acts as the top of the stack.
	 */
	public class CodeList extends ArrayList<EXP_CODE> {
		private static final long serialVersionUID = 1L;
	}

	///////////////////////////////////////////////////////////////////////////
	// コンストラクタ
	public Expression_v11() {
		m_szToken = new char[EXP_TOKEN_MAX_WORD];
		m_OpList = new CodeList();
		m_pStack = null;
		m_Var = new double[EXP_MAX_VAR];

		m_bOptConst = false;
		
		// Reset empties the code list and zeros every variable, leaving the instance ready for
		// Compile.
		Reset();
	}

	/**
	 * 16進数値文字の判定
	 * @param c	文字コード
	 * @return	true:0-9, A-F, a-f, false:それ以外
	 */
	public boolean isxdigit( char c )
	{
		if (Character.isDigit(c)) {
			return true;
		}
		if (c >= 'A' && c <= 'F') {
			return true;
		}
		if (c >= 'a' && c <= 'f') {
			return true;
		}
		return false;
	}

	/**
	 * 浮動小数点値の文字列表現を数値に変換する
	 * @param buff	バッファ
	 * @param setPos	バッファの数字位置
	 * @param stopPos 変換できなくなった箇所のバッファ位置の格納先
	 * @return	数値
	 */
	public double strtod(char buff[], int setPos, int stopPos[]) {
		// Scans the longest prefix shaped like a decimal number (optional sign, digits, optional
		// fraction, optional exponent, with whitespace allowed between parts), then hands that
		// span to Double.valueOf.
		int pos = setPos;
		
		// 空白部をスキップ
		while (Character.isWhitespace(buff[pos])) {
			pos++;
		}

		// 符号をスキップ
		if (buff[pos] == '+' || buff[pos] == '-') {
			pos++;
		}

		// 空白部をスキップ
		while (Character.isWhitespace(buff[pos])) {
			pos++;
		}

		// 整数部をスキップ
		while (Character.isDigit(buff[pos])) {
			pos++;
		}

		// '.'をスキップ
		if (buff[pos] == '.') {
			pos++;
		}

		// 小数部をスキップ
		while (Character.isDigit(buff[pos])) {
			pos++;
		}

		// 空白部をスキップ
		while (Character.isWhitespace(buff[pos])) {
			pos++;
		}

		// 指数部をスキップ
		if (buff[pos] == 'E' || buff[pos] == 'e') {
			pos++;
			// 空白部をスキップ
			while (Character.isWhitespace(buff[pos])) {
				pos++;
			}

			// 符号をスキップ
			if (buff[pos] == '+' || buff[pos] == '-') {
				pos++;
			}

			// 空白部をスキップ
			while (Character.isWhitespace(buff[pos])) {
				pos++;
			}

			// 指数をスキップ
			while (Character.isDigit(buff[pos])) {
				pos++;
			}
		}
		// Set before parsing, so the caller moves past the scanned span even when the text does
		// not parse.
		stopPos[0] = pos;
		
		double value = 0;
		int n = pos - setPos;
		// Double.valueOf accepts surrounding whitespace; any span it rejects leaves the value at
		// 0.
		try {
			value = Double.valueOf(String.valueOf(buff, setPos, n));
		} catch (NumberFormatException e) {
		}

		return value;
	}
	
	/**
	 * サポートされている関数の一覧の取得
	 * @param	pszSepa	セパレータ(NULL:セパレータなし)
	 * @return	関数表
	*/
	public String GetSupportedFuncList(String pszSepa)
	{
		// The separator follows every name, the last one included: with ',' the result starts
		// "ABS,SGN," and ends "IF,".
		StringBuilder pBuff = new StringBuilder();
		for(int i = 0; i < s_FuncTable.length; i++) {
			pBuff.append(s_FuncTable[i].m_szName);
			if (pszSepa != null) {
				pBuff.append(pszSepa);
			}
		}
		return pBuff.toString();
	}

	/**
	 * 定数演算結果事前評価フラグの設定。<br>
	 * ※定数のみの演算をコンパイル時に既に実行しておき、コンパイルサイズを減らす。
	 * @param bFlag	true:定数演算結果事前評価,  false:定数演算も遅延評価
	 */
	public void SetOptConstFlag(boolean bFlag)
	{
		// Takes effect on the next Compile or AddCompile; already compiled code is not changed.
		m_bOptConst = bFlag;
	}

	/**
	 * 定数演算結果事前評価フラグの読み出し
	 * @return	true:定数演算結果事前評価,  false:定数演算も遅延評価
	 */
	public boolean GetOptConstFlag()
	{
		return m_bOptConst;
	}

	/**
	 * 現在内部にあるすべてのリソースの破棄と初期化
	 */
	public void Reset()
	{
		// Clear keeps variable values; Reset also zeros them.
		Clear();
		ClearAllVar();
	}

	/**
	 * コンパイルコード等のクリア
	 */
	public void Clear()
	{
		m_OpList.clear();
		m_pSrcBuff = null;
		m_pToken = 0;
		m_pPrevToken = 0;
		m_pStack = null;
		m_nStackMax = 0;
		m_nStackPtr = 0;
		m_szToken[0] = 0x0;
		// -1 makes the next EvalOneStep start from the first code.
		m_posList = -1;
		m_Ans = 0.000000;
		m_bOk = true;
		m_nLevel = 0;
	}
	
	/**
	 * 変数の全クリア
	 */
	public void ClearAllVar()
	{
		for (int i = 0; i < EXP_MAX_VAR; i++) {
			m_Var[i] = 0.000000;
		}
	}

	/**
	 * コンパイルの有無の確認
	 * @return	false:コンパイル済み, true:コンパイルなし
	 */
	public boolean IsEmpty()
	{
		// No source has been compiled since the last Clear.
		if (m_pSrcBuff == null) {
			return true;
		}
		// Text with no statements, such as only ';' or a comment, compiles to an empty list; after
		// a failed compile this returns false even if the list is empty.
		if (m_bOk && m_OpList.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * コンパイル
	 * @param szBuff	コンパイルソースコードバッファ
	 * @return	true:エラー無しを　false:エラー有りを表す
	 */
	public boolean Compile( String szBuff )
	{
		// Unlike AddCompile, this resets the error flag and drops earlier code, so an earlier
		// failure does not block a new compile.
		m_bOk = true;
		m_OpList.clear();								// リスト消去
		m_bOk = AddCompile( szBuff );					// コンパイル
		return m_bOk;
	}

	/**
	 * 評価式の追加コンパイル
	 * @param szBuff	付加するコンパイルソースコードバッファ
	 * @return	true:エラー無しを　false:エラー有りを表す
	 */
	public boolean AddCompile( String szBuff )
	{
		// Appends to m_OpList without clearing it or resetting m_bOk, so after a failure it keeps
		// returning false until Compile is called.
		m_nStackPtr = 0;
		m_nStackMax = 5;
		// A stack must exist before Pass1 because constant folding evaluates on it; PushValue
		// ignores pushes while m_pStack is null.
		m_pStack = new double[m_nStackMax];			// スタック初期領域＆ＯＰマージン確保
		m_posList = -1;									// 位置はリストの下
		// The appended '\0' is the sentinel every scanner stops on; indices match those in szBuff,
		// so GetParsePos positions refer to the caller's string.
		m_pSrcBuff = szBuff.concat("\0").toCharArray();	// コンパイル対象を設定
		Pass1();										// １パス目
		Pass2();										// フィックスアップ
		// The array itself is kept, and EvalOneStep reuses it if it is large enough.
		m_nStackMax = 0;								// スタックを破棄
		m_nStackPtr = 0;
		m_posList = -1;
		return m_bOk;
	}

	/**
	 * エラーの有無を判定
	 * @return	true:エラーあり, false:エラー無し
	 */
	public boolean IsError()
	{
		return !m_bOk;
	}

	/**
	 * Parses statements until end of data, appending each statement's codes and then a TOKEN_EOL
	 * code. Every statement must end with ';', so text whose last statement lacks one fails. The
	 * first error stops parsing with m_bOk false and the cursor left at the failing token.
	 */
	protected boolean Pass1()
	{
		CodeList pList = m_OpList;						// 書き込みリスト
		m_nLevel = 0;									// 条件演算子の深さを初期化
		m_pToken = m_pPrevToken = 0;					// トークン位置を設定
		m_szToken[0] = 0;								// トークンバッファをクリア
		m_nTokenID = GetToken();						// 最初のトークンを取得
		while (m_nTokenID != TOKEN_EOD) {
			// Empty statements emit nothing; this branch also fetches the token after a finished
			// statement, whose ';' is still current after PushID below.
			if (m_nTokenID == TOKEN_EOL) {				// EOL
				m_nTokenID = GetToken();
				continue;
			}
			if (!AssignExp(pList)) {				// 式を解釈
				m_bOk = false;;							// Error!! (文法エラー)
				return false;
			}
			if (m_nTokenID != TOKEN_EOL) {
				m_bOk = false;;							// EOL等で終っていない Error!!
				return false;
			}
			PushID( pList, TOKEN_EOL, 0.0 );		// EOLを追加
		}
		return m_bOk;
	}
	
	/**
	 * フィックスアップ
	 * @return	true:エラーなし、false:エラーあり
	 */
	protected boolean Pass2()
	{
		int pos = 0;									// 位置はリストの下
		// Example: "A?B:C;" compiles to A, IF|0, B, ELSE|0, C, ENDIF|0, EOL at indices 0-6; the IF
		// gets m_Pos 4 (C) and the ELSE gets m_Pos 6 (EOL).
		while (pos < m_OpList.size()) {
			int pos1 = pos;
			EXP_CODE code = m_OpList.get(pos++);
			int nID = code.m_nID & ~TOKEN_MASK;
			switch (code.m_nID & TOKEN_MASK) {
			case TOKEN_IF:
				// The search starts just after this IF and matches only its depth, so a deeper ?:
				// inside the then-branch is skipped; a later ?: at the same depth cannot be hit
				// first because this IF's own ELSE comes before it.
				int pos2 = SearchOpCode(pos, TOKEN_ELSE, nID);
				if (pos2 >= 0) {
					EXP_CODE codeElse = m_OpList.get(pos2++);
					// else節があったときはifの位置をelse+1とする
					code.m_Pos = pos2;
					m_OpList.set(pos1, code);
					// From here the ELSE code is the one patched, at its own index.
					code = codeElse;
					pos1 = pos2 - 1;
				}
				pos2 = SearchOpCode(pos2, TOKEN_ENDIF, nID);
				// A missing ENDIF marks the compile as failed, but the loop still goes on over the
				// later codes.
				if (pos2 < 0) {
					m_bOk = false;;
					break;						// endifが見つからない Error!!
				}
				pos2++;
				// elseの位置(else節がなければifの位置)をendif+1とする
				code.m_Pos = pos2;
				m_OpList.set(pos1, code);
				break;
			}
		}
		return m_bOk;
	}

	/**
	 * エラー位置の取得
	 * @param pStart	エラー位置開始の格納先
	 * @param pEnd		エラー位置終了の格納先
	 */
	public void GetParsePos( int[] pStart, int[] pEnd )
	{					// エラーのあった箇所の文字位置
		// After a failed compile these bracket the last token read, as indices into the compiled
		// text.
		pStart[0] = m_pPrevToken;						// 一つ前のトークンの先頭
		pEnd[0] = m_pToken;							// 現在位置(Current位置)
	}
	
	/**
	 * プログラムコードをリストに追加
	 * @param	pList	追加先リスト
	 * @param	nID	追加するコードＩＤ
	 * @param	Value	追加するコード値
	*/
	protected void PushID(CodeList pList, int nID, double Value)
	{
		// m_Pos stays 0 until Pass2 sets it for IF and ELSE codes.
		EXP_CODE code = new EXP_CODE();
		code.m_nID = nID;
		code.m_Value = Value;
		pList.add(code);
	}
	
	/**
	 * プログラムコードをリストから取り出し
	 * @param	pList	取り出し元リスト
	 * @param	pValue	コード値の格納先
	 * @return	コードＩＤ(リストが空ならTOKEN_EOD)
	*/
	protected int PopID(CodeList pList, double[] pValue)
	{
		// Removes from the end of the list, which is the top during constant folding; pValue may
		// be null when only the ID is needed.
		if (pList.isEmpty()) {
			return TOKEN_EOD;
		} else {
			EXP_CODE code = pList.remove(pList.size() - 1);
			if (pValue != null) {
				pValue[0] = code.m_Value;
			}
			return code.m_nID;
		}
	}

	/**
	 * リスト内のコードの類似コード検索
	 * @param posStart	開始位置
	 * @param nOp		コード種別
	 * @param nID		コードＩＤ
	 * @return	検索ヒット位置(見つからなければ-1)
	*/
	protected int SearchOpCode( int posStart, int nOp, int nID )
	{
		// Linear scan from posStart that matches both the kind and the sub-ID and returns the
		// first hit.
		int ret = -1;
		while (posStart < m_OpList.size()) {
			EXP_CODE code = m_OpList.get(posStart);
			if ((code.m_nID & TOKEN_MASK) == nOp && (code.m_nID & ~TOKEN_MASK) == nID) {
				ret = posStart;
				break;
			}
			posStart++;
		}
		return ret;
	}
	
	/**
	 * コード列のトップ値が定数か？
	 * @param pList		検査対象のコード
	 * @param nCount	コード数(>=1)
	 * @result	true:（引数の数分の）定数値がある, false:定数値はない
	 */
	protected boolean IsTopConst(CodeList pList, int nCount)
	{
		// Checks the last nCount codes, newest first; any non-constant among them, or a list
		// shorter than nCount, gives false and so keeps folding off.
		int pos = pList.size() - 1;							// 検査位置
		while (nCount-- > 0) {
			if (pos < 0) {
				// スタックが壊れている
				return false;								// Error!!
			}
			EXP_CODE code = pList.get(pos--);
			if ((code.m_nID & TOKEN_MASK) != TOKEN_CONST) {
				// 定数値がトップ値ではない
				return false;								// Error!!
			}
		}
		return true;										// 定数値がある
	}

	/**
	 * オペコード列を文字列化
	 * @param	pszSepa	セパレータ(NULL:セパレータなし)
	 * @param	pszEOL	行末の表現(NULL:行末表現なし)
	 * @param	pnEvalS	現在の評価位置開始文字位置の格納先
	 * @param	pnEvalE	現在の評価位置終了文字位置の格納先
	 * @return 文字列化されたオペコード
	*/
	public String DumpOpCode(String pszSepa, String pszEOL, int[] pnEvalS, int[] pnEvalE)
	{
		// Renders the code list in postfix order, for example "2 A * 1 +" for 2*A+1 with a space
		// separator, and returns the character span of the code EvalOneStep ran last.
		int pos = 0;									// 位置はリストの下
		StringBuilder pBuff = new StringBuilder();	// バッファ確保

		// Starts true so no separator precedes the first code; every EOL sets it again so none
		// follows a line end.
		boolean bEOL = true;
		boolean bEval = false;
		pnEvalE[0] = -1;
		pnEvalS[0] = -1;
		while (pos < m_OpList.size()) {
			if (pszSepa != null && !bEOL) {
				pBuff.append(pszSepa);
			}
			bEOL = false;
			EXP_CODE code = m_OpList.get(pos++);
			// EvalOneStep has already advanced m_posList past the code it ran, and pos is already
			// incremented here, so the two are equal for exactly that code.
			if (pnEvalS[0] < 0 && m_posList >= 0) {
				if (pos == m_posList) {
					pnEvalS[0] = pBuff.length();
					bEval = true;
				}
			}
			int nID = code.m_nID & ~TOKEN_MASK;
			switch (code.m_nID & TOKEN_MASK) {
			case TOKEN_IF:
				// An IF that just jumped leaves m_posList at its target rather than just after it,
				// so it is matched through m_Pos instead.
				if (m_posList >= 0) {
					if (code.m_Pos == m_posList) {
						pnEvalS[0] = pBuff.length();	// if文終了位置を表す(いらないけど…)
						bEval = true;
					}
				}
				pBuff.append("?{");
				break;
			case TOKEN_ELSE:
				pBuff.append(':');
				break;
			case TOKEN_ENDIF:
				pBuff.append('}');
				break;
			case TOKEN_CONST:
				// %g uses the default locale and six significant digits, so 3 is shown as 3.00000.
				String szTemp = String.format("%g", code.m_Value);
				pBuff.append(szTemp);
				break;
			case TOKEN_EOL:
				if (pszEOL != null) {
					pBuff.append(pszEOL);
				}
				bEOL = true;
				break;
			case TOKEN_ASGN:
				pBuff.append('=');
				// Variable sub-IDs 0-25 print as 'A'-'Z', after '=' for a store.
				pBuff.append((char)(nID + 'A'));
				break;
			case TOKEN_ASGNARY:
				pBuff.append('=');
				pBuff.append(TOKEN_ARY_CHR);
				break;
			case TOKEN_ARY:
				pBuff.append(TOKEN_ARY_CHR);					// 配列
				break;
			case TOKEN_FUNC:
				// Function codes hold the ID, which is turned into a table index before the name
				// is printed.
				nID = SearchFunc(nID);				// 関数名検索
				if (nID >= 0) {
					pBuff.append(s_FuncTable[nID].m_szName);
				} else {
					pBuff.append("Func?");
				}
				break;
			case TOKEN_VAR:
				pBuff.append((char)(nID + 'A'));				// 変数名
				break;
			default:
				switch (nID) {
				case TOKEN_EQ:
					pBuff.append("==");
					break;
				case TOKEN_NE:
					pBuff.append("!=");
					break;
				case TOKEN_LE:
					pBuff.append("<=");
					break;
				case TOKEN_GE:
					pBuff.append(">=");
					break;
				default:
					pBuff.append((char)code.m_nID);		// 非文字列は、直接１文字出力
					break;
				}
				break;
			}
			if (bEval) {
				pnEvalE[0] = pBuff.length();
				bEval = false;
			}
		}

		// When no evaluation position is found, both offsets are 0, which gives an empty span.
		if (pnEvalS[0] < 0) {
			pnEvalS[0] = pnEvalE[0] = 0;
		}
		return pBuff.toString();		// 文字列返す
	}
	
	///////////////////////////////////////////////////////////////
	/// 評価(実行)
	///
	/**
	 * 評価。プログラムコードの実行
	 * @return	評価値
	*/
	public double Evaluate()
	{
		// Forces a restart from the first code, so each call reruns the whole program against the
		// current variables.
		m_posList = -1;
		while (EvalOneStep()) {
		}

		// A well-formed program leaves the stack empty after its last EOL. Anything left over is
		// taken as the answer but flags an error, after which EvalOneStep refuses to run until the
		// next successful Compile.
		if (m_nStackPtr > 0) {
			m_Ans = PopValue();
			m_bOk = false;
		}
		return m_Ans;
	}
	
	/**
	 * 一ステップ（１オペコード）実行
	 * @return	true:１実行完了,  false:終了
	 */
	public boolean EvalOneStep()
	{
		// Starts a run: the answer and stack are reset, and the stack is sized to the code count.
		// That bounds its depth, since no code pushes more than one value and every jump goes
		// forward.
		if (m_posList < 0) {
			m_Ans = 0.0;
			m_nStackPtr = 0;										// スタック初期化
			m_nStackMax = m_OpList.size();
			// Returning before m_posList is set leaves it at -1, so the next call checks again.
			if (m_nStackMax == 0 || !m_bOk) {
				return false;											// コンパイル未またはコンパイルError
			}
			if (m_pStack == null || m_pStack.length < m_nStackMax) {
				m_pStack = new double[m_nStackMax];
			}
			m_posList = 0;											// リスト位置初期化
		}

		// m_posList advances before the switch, so IF and ELSE overwrite it with their targets and
		// every other code falls through to the next one.
		EXP_CODE code = m_OpList.get(m_posList++);
		int nID = code.m_nID & ~TOKEN_MASK;
		switch (code.m_nID & TOKEN_MASK) {
		case TOKEN_CONST:
			PushValue(code.m_Value);				// 定数の場合、スタック位置に格納
			break;
		case TOKEN_IF:
			// 条件演算子の処理
			double value = PopValue();
			// A zero condition jumps past the ELSE into the else-branch; any nonzero value, NaN
			// included, runs the then-branch that follows.
			if (value == 0.0) {
				m_posList = (int)code.m_Pos;
			}
			break;
		// ENDIF is only a marker for Pass2 and DumpOpCode.
		case TOKEN_ENDIF:
			break;
		// Reached only at the end of a then-branch; skips the else-branch to just past its ENDIF.
		case TOKEN_ELSE:
			m_posList = (int)code.m_Pos;
			break;
		case TOKEN_VAR:
			// 変数の読み込み
			PushValue(GetVar( nID ));
			break;
		case TOKEN_ASGN:
			// 変数にスタックの値を設定
			value = PopValue();
			SetVar(nID, value);
			PushValue(value);							// スタックに書き込み
			break;
		case TOKEN_ARY:
			// The cast truncates toward zero, so @[2.7] reads slot 2 (C); indices outside 0-29
			// read 0.
			nID = (int)PopValue();					// 配列要素の読み込み
			PushValue(GetVar(nID));					// スタックに書き込み
			break;
		case TOKEN_ASGNARY:
			// AssignExp places the index codes after the value codes, so the index is popped
			// first.
			nID = (int)PopValue();					// 配列要素へのアドレス
			value = PopValue();
			SetVar(nID, value);						// 変数にスタックの値を設定
			PushValue(value);							// スタックに書き込み
			break;
		case TOKEN_FUNC:
			EvalFunc(nID);								// 関数評価
			break;
		case TOKEN_EOL:
			// Each statement's value replaces m_Ans, so a run ends with the last one: "A=2;A*3;"
			// gives 6.
			m_Ans = PopValue();							// 評価値に格納
			break;
		default:
			EvalOperator(code.m_nID);				// 演算子
			break;
		}
		return (m_posList < m_OpList.size());
	}
	
	/**
	 * Binary operators pop the right operand (x) first and then the left (y), so the codes 7 3 -
	 * give 4; comparisons push 1.0 or 0.0.
	 */
	protected void EvalOperator(int nID)
	{
		double x, y;
		switch (nID)
		{
		case TOKEN_EQ:
			x = PopValue();
			y = PopValue();
			PushValue(y == x ? 1.0 : 0.0);
			break;						// 一致
		case TOKEN_GE:
			x = PopValue();
			y = PopValue();
			PushValue(y >= x ? 1.0 : 0.0);
			break;						// 以上
		case TOKEN_LE:
			x = PopValue();
			y = PopValue();
			PushValue(y <= x ? 1.0 : 0.0);
			break;						// 以下
		case TOKEN_NE:
			x = PopValue();
			y = PopValue();
			PushValue(y != x ? 1.0 : 0.0);
			break;					// 不一致
		case '>':
			x = PopValue();
			y = PopValue();
			PushValue(y > x ? 1.0 : 0.0);
			break;
		case '<':
			x = PopValue();
			y = PopValue();
			PushValue(y < x ? 1.0 : 0.0);
			break;
		case '+':
			x = PopValue();
			y = PopValue();
			PushValue(y + x);
			break;
		case '-':
			x = PopValue();
			y = PopValue();
			PushValue(y - x);
			break;
		case '*':
			x = PopValue();
			y = PopValue();
			PushValue(y * x);
			break;
		case '/':
		{
			x = PopValue();
			y = PopValue();
			double quotient;
			// Division by zero yields Double.MAX_VALUE rather than an infinity or NaN.
			if (x != 0.0) {
				quotient = y / x;
			} else {
				quotient = Double.MAX_VALUE;
			}
			PushValue(quotient);
			break;
		}
		case '^':
			x = PopValue();
			y = PopValue();
			PushValue(Math.pow(y, x));
			break;
		// Unary minus, emitted by ArithmeticalExp for a leading '-'.
		case '_':
			x = PopValue();
			PushValue(-x);
			break;
		// An unknown code pops and pushes nothing.
		default:
			// Error!! Bad operator
		}
	}

	/**
	 * Arguments were pushed in source order, so the last one is popped first into x; two- and
	 * three-argument functions then pop the earlier ones.
	 */
	protected void EvalFunc(int nID)
	{
		double x, y;
		double errVal;

		x = PopValue();

		// オーバーフロー等のエラー時戻り値設定
		errVal = FUNC_ERRVAL;			// 変更可能な唯一の項目

		switch (nID)
		{
		case FUNC_ABS:													// 絶対値
			PushValue(Math.abs(x));
			break;
		case FUNC_SGN:													// 符号
			if (x > 0.0) {
				PushValue(1.0);
			} else if (x < 0.0) {
				PushValue(-1.0);
			} else {
				PushValue(0.0);
			}
			break;
		case FUNC_CEIL:													// 天井
			PushValue(Math.ceil(x));
			break;
		case FUNC_FLOOR:													// 床
			PushValue(Math.floor(x));
			break;
		case FUNC_MOD:													// 剰余
			// MOD(7,3) gives x=3, y=7 and result 1; Java's % keeps the sign of the left operand,
			// so MOD(-7,3) is -1.
			y = PopValue();
			if (x != 0) {
				y = y % x;

			} else {
				y = errVal;
			}
			PushValue(y);
			break;
		case FUNC_SQRT:													// 平方根
			if (x >= 0) {
				y = Math.sqrt(x);					// 負値時Nan
			} else {
				y = errVal;
			}
			PushValue(y);
			break;
		case FUNC_EXP:													// 指数関数
			y = Math.exp(x);
			PushValue(y);
			break;
		case FUNC_LOG:													// 自然対数
			// Zero passes this check, so LOG(0) and LOG10(0) return negative infinity from Math.
			if (x >= 0) {
				y = Math.log(x);					// 負値時Nan
			} else {
				y = errVal;
			}
			PushValue(y);
			break;
		case FUNC_LOG10:												// 常用対数
			if (x >= 0) {
				y = Math.log10(x);					// 負値時Nan
			} else {
				y = errVal;
			}
			PushValue(y);
			break;
		case FUNC_MIN:													// 小さい方
			y = PopValue();
			if (x <= y) {
				y = x;
			}
			PushValue(y);
			break;
		case FUNC_MAX:													// 大きい方
			y = PopValue();
			if (x >= y) {
				y = x;
			}
			PushValue(y);
		break;
		case FUNC_RAND:													// 乱数
			// Scales Math.random's [0,1) by the argument: RAND(10) lies in [0,10).
			y = x * Math.random();
			PushValue(y);
			break;
		case FUNC_SIN:													// 正弦
			y = Math.sin(x);
			PushValue(y);
			break;
		case FUNC_COS:													// 余弦
			y = Math.cos(x);
			PushValue(y);
			break;
		case FUNC_TAN:													// 正接
			y = Math.tan(x);
			PushValue(y);
			break;
		case FUNC_ASIN:													// 逆正弦
			if (Math.abs(x) <= 1.0) {
				y = Math.asin(x);
			} else {
				y = errVal;					// 範囲外
			}
			PushValue(y);
			break;
		case FUNC_ACOS:													// 逆余弦
			if (Math.abs(x) <= 1.0) {
				y = Math.acos(x);
			} else {
				y = errVal;					// 範囲外
			}
			PushValue(y);
			break;
		case FUNC_ATAN:													// 逆正接
			y = Math.atan(x);
			PushValue(y);
			break;
		case FUNC_ATAN2:												// ２引数逆正接
			// ATAN2(y, x) keeps source order: the first argument is the y passed first to
			// Math.atan2.
			y = PopValue();
			y = Math.atan2(y, x);
			PushValue(y);
			break;
		case FUNC_SINH:													// 双曲線正弦
			y = Math.sinh(x);
			PushValue(y);
			break;
		case FUNC_COSH:													// 双曲線余弦
			y = Math.cosh(x);
			PushValue(y);
			break;
		case FUNC_TANH:													// 双曲線正接
			y = Math.tanh(x);
			PushValue(y);
			break;
		case FUNC_IF:													// if文
			{
				// IF(c,a,b) pops b, then a, then c, and yields b when c is 0 and a otherwise;
				// unlike ?:, all three arguments have already been evaluated.
				double thenVal = PopValue();
				double condVal = PopValue();
				y = (condVal == 0.0 ? x : thenVal);
				PushValue(y);
			}
			break;
		case FUNC_NULL:
		default:
			// Error!! Bad function
			break;
		}
	}

	/**
	 * Does nothing while m_pStack is null; when the stack is full, capacity doubles and the
	 * entries are copied, for example from 5 to 10 during folding.
	 */
	protected void PushValue(double Value)
	{
		if (m_pStack != null) {
			if (m_nStackPtr >= m_nStackMax) {
				// Fullの場合、現在の２倍を再確保
				int nMax = m_nStackMax * 2;
				double[] p = new double[nMax];
				for (int i = 0; i < m_nStackMax; i++) {
					p[i] = m_pStack[i];
				}
				m_pStack = p;
				m_nStackMax = nMax;
			}
			m_pStack[m_nStackPtr++] = Value;
		}
	}

	protected double PopValue()
	{
		// An empty or missing stack yields 0.0, so a missing operand reads as zero.
		if (m_pStack != null && m_nStackPtr > 0) {
			return m_pStack[--m_nStackPtr];
		} else {
			return 0.0;
		}
	}

	/**
	 * 変数（'A'-'Z'、0-25）への代入
	 * @param nID	変数ＩＤ
	 * @param Value	値
	 */
	public void SetVar( int nID, double Value )
	{
		// Out-of-range indices are ignored here, and GetVar reads them as 0.0.
		if( nID >= 0 && nID < EXP_MAX_VAR )
			m_Var[nID] = Value;
	}
	
	/*
	///
	/// 変数（'A'-'Z'、0-25）の読み出し
	///
	/// @return 指定された変数が保持している浮動小数点値
	/// @param nID 読み出す変数のID
	///
	*/
	public double GetVar( int nID )
	{
		return nID >= 0 && nID < EXP_MAX_VAR ? m_Var[nID] : 0.0;
	}

	/*
	///
	/// 評価値の取得
	///
	/// @return 評価値
	///
	*/
	public double GetAns()
	{
		return m_Ans;
	}

	/*
	///
	/// 評価スタック(VM用)のレジスタの取得
	/// @param  pnPtr		スタック作業ポインタの格納先
	///
	/// @return スタックアドレス
	///
	*/
	public double[] GetStackRegs(int[] pnPtr)
	{
		// Hands out the live array and pointer, not a copy; after a normal Evaluate the pointer is
		// 0.
		pnPtr[0] = m_nStackPtr;
		return m_pStack;
	}

	///////////////////////////////////////////////////////////////////////////
	///
	/// テキストの解析と中間コードへの変換
	///
	
	protected void NextLine()
	{
		// 現在行の最後までスキップ
		while (m_pSrcBuff[m_pToken] != 0 && m_pSrcBuff[m_pToken] != '\n') {
			m_pToken++;
		}
		// Stops at the '\0' sentinel or just past the newline, so scanning resumes on the next
		// line.
		if (m_pSrcBuff[m_pToken] == '\n') {
			m_pToken++;
		}
	}
	
	protected void SkipSp()
	{
		// 空白部スキップ
		while (Character.isWhitespace(m_pSrcBuff[m_pToken])) {
			m_pToken++;
		}
	}
	
	/**
	 * Reads one token from m_pToken, stores its text in m_szToken and any number in m_TokenValue,
	 * and returns TOKEN_EOD, TOKEN_EOL, TOKEN_CONST, TOKEN_WORD, TOKEN_ARY, a comparison code, or
	 * the raw character for anything else.
	 */
	protected int GetToken()
	{
		int p = 0;
		int nToken;
		double TokenValue;
		int i;

		SkipSp();
		// Saved after whitespace is skipped, so an error range begins at the token itself.
		m_pPrevToken = m_pToken;						// 現在の解析位置を保存

		if (m_pSrcBuff[m_pToken] == '\0' || m_pSrcBuff[m_pToken] == 0x1A) {		// EOF
			m_szToken[p++] = 0;
			nToken = TOKEN_EOD;
		} else if (m_pSrcBuff[m_pToken] == ';') {// 行終端
			// Newlines are whitespace; only ';' ends a statement.
			m_szToken[p++] = m_pSrcBuff[m_pToken++];
			nToken = TOKEN_EOL;
		} else if (Character.isDigit(m_pSrcBuff[m_pToken])
				|| (m_pSrcBuff[m_pToken] == '.' && Character.isDigit(m_pSrcBuff[m_pToken + 1]))) {	// Number
			// A leading '.' counts only when a digit follows, so ".5" is a number.
			int[] stopPos = {-1};
			TokenValue = strtod(m_pSrcBuff, m_pToken, stopPos);
			m_TokenValue = TokenValue;
			m_pToken = stopPos[0];
			nToken = TOKEN_CONST;
		} else if (Character.isLetter(m_pSrcBuff[m_pToken]))	{			// Word
			i = 0;
			// Words are uppercased, so "pi", "Sin" and "x" match PI, SIN and X; digits may follow
			// the first letter.
			while (Character.isLetterOrDigit(m_pSrcBuff[m_pToken])) {
				if (i < EXP_TOKEN_MAX_WORD - 1) {
					m_szToken[p++] = (char)Character.toUpperCase(m_pSrcBuff[m_pToken]);
				}
				m_pToken++;
				i++;
			}
			nToken = TOKEN_WORD;
		} else {
			char c = m_pSrcBuff[m_pToken++];
			// "$1F" gives 1*16 + 15 = 31; the value accumulates in an int, so "$FFFFFFFF" wraps to
			// -1.
			if (c == '$' && isxdigit(m_pSrcBuff[m_pToken])) {
				// 16進数値
				int nTokenValue = 0;
				i = 0;
				while (isxdigit(m_pSrcBuff[m_pToken])) {
					c = (char)Character.toUpperCase(m_pSrcBuff[m_pToken]);
					nTokenValue *= 16;
					if (c < 'A') {
						nTokenValue += c - '0';
					} else {
						nTokenValue += c - 'A' + 10;
					}
					if (i < EXP_TOKEN_MAX_WORD - 1) {
						m_szToken[p++] = c;
					}
					m_pToken++;
					i++;
				}
				m_TokenValue = nTokenValue;
				nToken = TOKEN_CONST;
			} else if (c == '=' && m_pSrcBuff[m_pToken] == '=') {
				// Operator
				m_szToken[p++] = c;
				m_szToken[p++] = m_pSrcBuff[m_pToken++];
				nToken = TOKEN_EQ;
			} else if (c == '!' && m_pSrcBuff[m_pToken] == '=') {
				// Operator
				m_szToken[p++] = c;
				m_szToken[p++] = m_pSrcBuff[m_pToken++];
				nToken = TOKEN_NE;
			} else if (c == '<' && m_pSrcBuff[m_pToken] == '=') {
				// Operator
				m_szToken[p++] = c;
				m_szToken[p++] = m_pSrcBuff[m_pToken++];
				nToken = TOKEN_LE;
			} else if (c == '>' && m_pSrcBuff[m_pToken] == '=') {
				// Operator
				m_szToken[p++] = c;
				m_szToken[p++] = m_pSrcBuff[m_pToken++];
				nToken = TOKEN_GE;
			} else if (c == TOKEN_ARY_CHR) {
				// 配列要素
				m_szToken[p++] = c;
				nToken = TOKEN_ARY;
			} else if (c == '/' && (m_pSrcBuff[m_pToken] == '/')) {
				// 行末までのコメント
				NextLine();
				// "//" skips the rest of the line and returns the token after it, while a single
				// '/' stays the division operator.
				return GetToken();
			} else {
				m_szToken[p++] = c;
				// Any other character, such as '(', ')', ',', '?', ':' or a lone '=', is returned
				// as its own code.
				nToken = c;
			}
		}
		m_szToken[p] = 0;

		return nToken;
	}

	/*
	///
	/// 予約関数のIDとパラメータ数の取得
	/// @param szBuff	関数名文字列アドレス
	/// @param pnArg	引数の個数を返すポインタ
	///
	/// @return 関数名ＩＤ(0=関数名ではない)
	///
	*/
	protected int SearchFunc(char[] szBuff, int[] pnArg)
	{
		// Compares the zero-terminated word exactly with each table name; a hit stores the
		// argument count in pnArg[0] and returns an ID that is never 0, since FUNC_NULL is not in
		// the table.
		int i = 0, n = 0;
		while (n < szBuff.length && szBuff[n] != '\0') {
			n++;
		}
		String str = String.valueOf(szBuff, 0, n);

		for (i = 0; i < s_FuncTable.length; i++) {
			if (str.equals(s_FuncTable[i].m_szName)) {
				pnArg[0] = s_FuncTable[i].m_nArg;
				return s_FuncTable[i].m_ID;
			}
		}
		return 0;
	}

	/*
	///
	/// 関数ＩＤから関数名テーブルインデックスの取得
	/// @param nID	関数ＩＤ
	///
	/// @return 関数名テーブルインデックス(-1=見つからない)
	///
	*/
	protected int SearchFunc( int nID )
	{
		// Maps an ID back to its table index for printing.
		for (int i = 0; i < s_FuncTable.length; i++) {
			if (s_FuncTable[i].m_ID == nID) {
				return i;
			}
		}
		return -1;
	}

	///
	/// 変数／配列要素の認識(解析の最下層)
	/// @param	pList	対象コードリスト
	///
	protected boolean VarArray(CodeList pList)
	{
		// Parses an assignable target, either a word or @[index], emitting its codes and reading
		// the next token on success; AssignExp tries it first, and Factor uses it for '@'.
		switch (m_nTokenID) {
		case TOKEN_ARY:
			// The '[' is checked in the raw source without skipping whitespace, so "@ [1]" fails.
			if (m_pSrcBuff[m_pToken] == '[') {
				// 配列要素
				m_pToken++;
				m_nTokenID = GetToken();									// 次のトークンへ
				// The index codes come first and TOKEN_ARY last, so at run time the index is on
				// top when TOKEN_ARY pops it.
				if (AssignExp(pList) && m_nTokenID == ']') {
					PushID(pList, TOKEN_ARY, 0.0);
					break;											// アドレス生成
				} else {
					return false;										// Error!! Bad Array
				}
			}
			return false;
		case TOKEN_WORD:
			// 特殊変数(PI)は変数として扱わない
			if (m_szToken[0] == 'P' && m_szToken[1] == 'I' && m_szToken[2] == '\0') {
				// Refusing PI makes AssignExp fall back to ConditionalExp, where Factor turns it
				// into a constant, so PI cannot be assigned.
				return false;
			}
			int[] nArg = {-1};
			SkipSp();
			// A known function followed by '(' fails here for the same fallback and is then parsed
			// as a call by Factor.
			if (m_pSrcBuff[m_pToken] == '(') {
				// 単独の関数の場合
				int nID = SearchFunc(m_szToken, nArg);
				if (nID != 0) {
					return false;			// Error!! 関数は単独で使えない
				}
			}
			// Only the first letter picks the slot: X, XY and X1 all name slot 23.
			PushID(pList, TOKEN_VAR | (m_szToken[0] - 'A'), 0.0);
			break;
		default:
			return false;
		}
		m_nTokenID = GetToken();							// 次のトークンを取得
		return true;
	}

	///
	/// 因数の認識
	/// @param	pList	対象コードリスト
	///
	protected boolean Factor(CodeList pList)
	{
		switch (m_nTokenID) {
		case TOKEN_WORD:
			{
				// 特殊変数(PI)
				if (m_szToken[0] == 'P' && m_szToken[1] == 'I' && m_szToken[2] == '\0') {
					PushID(pList, TOKEN_CONST, PI);
					break;
				}
				// 関数か
				int[] nArg = {-1};
				int nID = 0;
				SkipSp();
				// SkipSp has already run, so "SIN (X)" with a space still counts as a call.
				if (m_pSrcBuff[m_pToken] == '(') {
					nID = SearchFunc(m_szToken, nArg);
				}
				// The '(' was only peeked, so it is skipped by hand below; a word that is not a
				// known function becomes the variable of its first letter.
				if (nID != 0) {
					// 関数処理
					m_pToken++;							// '('をスキップ
					// Each argument must end on ',' or ')', and after the last one the token must
					// be ')', so ABS(1,2) fails at the ','.
					for (int i = 0; i < nArg[0]; i++) {
						m_nTokenID = GetToken();					// 引数パースの準備
						if (!AssignExp(pList)
								|| (m_nTokenID != ',' && m_nTokenID != ')')) {
							return false;					// 引数が条件式上位クラスを
						}										// 満たさなかった場合 Error!!
					}
					if (m_nTokenID != ')') {
						return false;							// 括弧に引数終わりが合っていない
					}
					// 定数パラメータの場合は計算済みにする
					if (m_bOptConst && IsTopConst(pList, nArg[0])
						&& nID != FUNC_RAND) {
						// Folding runs only when every argument is constant and never for RAND,
						// whose value must change on each run. For SQRT(16), CONST 16 is popped,
						// 16 is pushed on the VM stack, EvalFunc leaves 4, and CONST 4 replaces
						// the call.
						double[] args = new double[nArg[0]];
						double[] popVal = {0};
						// 引数を抜く
						for (int i = 0; i < nArg[0]; i++) {
							// The newest code is the last argument, so args holds them in reverse,
							// and the next loop pushes them back in source order as EvalFunc
							// expects.
							PopID(pList, popVal);
							args[i] = popVal[0];
						}
						// 引数を積みなおす
						for (int i = nArg[0] - 1; i >= 0; i--) {
							PushValue(args[i]);
						}
						// 一時的に使ってみる...
						EvalFunc(nID);
						// 値を積みなおす...
						PushID(pList, TOKEN_CONST, PopValue());
					} else {
						PushID(pList, TOKEN_FUNC | nID, 0.0);
					}
				} else {
					// 関数でないものはすべて変数名
					PushID(pList, TOKEN_VAR | (m_szToken[0] - 'A'), 0.0);
				}
			}
			break;
		case TOKEN_CONST:
			// 数字の場合は定数
			PushID(pList, m_nTokenID, m_TokenValue);
			break;
		case '(':
			// 括弧の処理
			m_nTokenID = GetToken();									// 次のトークンへ
			// Parentheses may hold a full assignment, so "(A=3)+1" stores 3 in A and yields 4.
			if (AssignExp(pList)) {
				if (m_nTokenID != ')') {
					return false;			// Error!! 閉じた括弧がない
				}
			} else {
				return false;						// Error!! 解析結果不正
			}
			break;
		default:													// 変数か配列
			// VarArray reads the next token itself on success, hence the direct return.
			return VarArray(pList);
		}
		m_nTokenID = GetToken();							// 次のトークンを取得
		return true;
	}

	///
	/// べき乗演算子の認識
	/// @param	pList	対象コードリスト
	///
	protected boolean PowFactor(CodeList pList)
	{
		double[] x = {0.000000};
		double[] y = {0.000000};

		// '^' groups left to right: 2^3^2 compiles to 2 3 ^ 2 ^ and gives 64.
		if (Factor(pList)) {
			int op = m_nTokenID;
			while (op == '^') {
				m_nTokenID = GetToken();
				if (!Factor(pList)) {
					// The newest code is the right operand, and the values are pushed back left
					// first so EvalOperator pops them as it would at run time; for 2^3, CONST 8
					// replaces both constants.
					return false;
				} else if (m_bOptConst && IsTopConst(pList, 2)) {
					// 定数演算なので、計算して値を積み直す
					PopID(pList, x);
					PopID(pList, y);
					// 再度値を積み直す…
					PushValue(y[0]);
					PushValue(x[0]);
					// 一時的に使用
					EvalOperator(op);
					// 値を積みなおす…
					PushID(pList, TOKEN_CONST, PopValue());
				} else {
					// 定数以外（動的）がある場合、オペコードを積む
					PushID(pList, op, 0.0);
				}
				// 次のトークンを取得
				op = m_nTokenID;
			}
			return true;
		}
		return false;
	}

	///
	/// 項の認識
	/// @param	pList	対象コードリスト
	///
	protected boolean Term(CodeList pList)
	{
		double[] x = {0.000000};
		double[] y = {0.000000};

		if (PowFactor(pList)) {
			int op = m_nTokenID;
			// Each operand comes from PowFactor, so '^' binds tighter; the loop groups left to
			// right, so 8/2/2 gives 2.
			while (op == '*' || op == '/') {
				m_nTokenID = GetToken();
				if (!PowFactor(pList)) {
					return false;
				} else if (m_bOptConst && IsTopConst(pList, 2)) {
					// 定数演算なので、計算して値を積み直す
					PopID(pList, x);
					PopID(pList, y);
					// 再度値を積み直す…
					PushValue(y[0]);
					PushValue(x[0]);
					// 一時的に使用
					EvalOperator(op);
					// 値を積みなおす…
					PushID(pList, TOKEN_CONST, PopValue());
				} else {
					// 定数以外（動的）がある場合、オペコードを積む
					PushID(pList, op, 0.0);
				}
				// 次のトークンを取得
				op = m_nTokenID;
			}
			return true;
		}
		return false;
	}

	/// 四則演算の認識(再帰関数)
	/// @param	pList	対象コードリスト
	protected boolean ArithmeticalExp(CodeList pList)
	{
		double[] x = {0.000000};
		double[] y = {0.000000};

		// A leading '-' negates the whole first term, including its '*', '/' and '^' parts: -2^2
		// gives -4.
		if (m_nTokenID == '-') {
			// マイナス値（数字）は、命令が発行できない
			// 接頭辞が付いたトークンとして処理することにする
			int op = '_';
			m_nTokenID = GetToken();
			if (Term(pList)) {
				if (m_bOptConst && IsTopConst(pList, 1)) {
					// 定数演算なので、計算して値を積み直す
					PopID(pList, x);
					PushValue(x[0]);					// 一時的に使ってみる...
					EvalOperator(op);
					// 値を積みなおす…
					PushID(pList, TOKEN_CONST, PopValue());
				} else {
					// 定数以外（動的）がある場合、オペコードを積む
					PushID(pList, op, 0.0);
				}
			} else {
				return false;
			}
		} else {
			if (m_nTokenID == '+') {
				// 省略可能
				m_nTokenID = GetToken();
			}
			if (!Term(pList)) {
				return false;						// Error!! 項が認識できない
			}
		}
		int op = m_nTokenID;
		while ((op == '+' || op == '-')) {
			m_nTokenID = GetToken();
			if (!Term(pList)) {
				return false;						// Error!! 項が認識できない
			}
			// Folding is partial: in 1+2*A, Term emits 2 A *, so the top two codes are not both
			// constants and '+' is emitted as an opcode.
			if (m_bOptConst && IsTopConst(pList, 2)) {
				// 定数演算なので、計算して値を積み直す
				PopID(pList, x);
				PopID(pList, y);
				// 再度値を積み直す…
				PushValue(y[0]);
				PushValue(x[0]);
				EvalOperator(op);
				// 値を積みなおす…
				PushID(pList, TOKEN_CONST, PopValue());
			} else {
				// 定数以外（動的）がある場合、オペコードを積む
				PushID(pList, op, 0.0);
			}
			// 次のトークンを取得
			op = m_nTokenID;
		}
		return true;
	}

	/// 大小比較演算子の認識(再帰関数)
	/// @param	pList	対象コードリスト
	protected boolean RelationalExp(CodeList pList)
	{
		double[] x = {0.000000};
		double[] y = {0.000000};

		if (ArithmeticalExp(pList)) {
			int op = m_nTokenID;
			// Comparisons chain left to right with no special meaning: 3>2>1 is (3>2)>1, that is
			// 1>1, giving 0.
			while (op == TOKEN_EQ || op == TOKEN_NE
					|| op == TOKEN_LE || op == TOKEN_GE
					|| op == '<' || op == '>') {
				m_nTokenID = GetToken();
				if (!ArithmeticalExp(pList)) {
					return false;			// Error!! 項が認識できない
				} else if (m_bOptConst && IsTopConst(pList, 2)) {
					// 定数演算なので、計算して値を積み直す
					PopID(pList, x);
					PopID(pList, y);
					// 再度値を積み直す…
					PushValue(y[0]);
					PushValue(x[0]);
					// 一時的に使用
					EvalOperator(op);
					// 値を積みなおす…
					PushID(pList, TOKEN_CONST, PopValue());
				} else {
					// 定数以外（動的）がある場合、オペコードを積む
					PushID(pList, op, 0.0);
				}
				// 次のトークンを取得
				op = m_nTokenID;
			}
			return true;
		}
		return false;
	}

	/// 条件演算子の認識(再帰関数)
	/// @param	pList	対象コードリスト
	protected boolean ConditionalExp(CodeList pList)
	{
		// 条件式の構文
		// rxxx ? aaaa : bbbb
		//
		// は次のコードに変換される
		//
		// rxxx if aaaa else bbbb endif

		if (RelationalExp(pList)) {
			// The IF carries the current depth, and m_nLevel stays raised through both branches,
			// so any ?: nested in either branch is one level deeper; only the success path lowers
			// it again, and Pass1 resets it for each compile.
			if (m_nTokenID == '?') {
				// 条件式発見
				// if文
				PushID(pList, TOKEN_IF | m_nLevel++, 0.0);			// ifコード
				m_nTokenID = GetToken();						// 次のトークンを取得
				// Both branches are full assignments, so "C ? A=1 : B=2" runs only the chosen
				// store at run time.
				if (AssignExp(pList) && m_nTokenID == ':') {

					  // else文
					PushID(pList, TOKEN_ELSE | (m_nLevel - 1), 0.0);
					m_nTokenID = GetToken();					// 次のトークンを取得
					if (AssignExp(pList)) {

						// endif文
						PushID(pList, TOKEN_ENDIF | (--m_nLevel), 0.0);
						return true;
					} else {
						return false;
					}
				} else {
					return false;			// Error!! 条件式の終りがない
				}
			} else {
				// 条件演算子なし
				return true;
			}
		} else {
			return false;			// Error!! 単独の項も認識できない
		}
	}

	/// 代入演算子の認識(再帰関数)
	/// @param	pList	対象コードリスト
	protected boolean AssignExp(CodeList pList)
	{
		// The left side is parsed into this scratch list so that its codes can be placed after the
		// right-hand side's codes.
		CodeList OpList = new CodeList();									///< プログラムコードリスト 

		// Tokenizer state is saved so that, when the text is not an assignment, parsing can
		// restart at the same token as an ordinary expression.
		int pToken = m_pToken;
		int pPrevToken = m_pPrevToken;									///< 一つ前のトークンカーソル
		char[] szToken = new char[EXP_TOKEN_MAX_WORD];							///< ワードバッファ
		int nTokenID = m_nTokenID;							///< トークン種類
		double TokenValue = m_TokenValue;						///< 数字トークンの場合の値

		System.arraycopy(m_szToken, 0, szToken, 0, EXP_TOKEN_MAX_WORD);

		// "A==1" is not an assignment, because GetToken returns TOKEN_EQ rather than '='.
		if (VarArray(OpList) && m_nTokenID == '=') {
			// 代入文
			m_nTokenID = GetToken();									// 次のトークンへ
			// The right side is parsed first, making stores right-associative: "A=B=3;" emits
			// CONST 3, ASGN B, ASGN A, and each store leaves its value for the next.
			if (!AssignExp(pList)) {
				return false;								// Error!! 条件式ではない
			}
			// 代入先の最終コードを代入コードに置き換える
			EXP_CODE code = OpList.remove(OpList.size() - 1);
			// The target's last code (VAR or ARY) was removed above to become the store code; for
			// "@[I]=5" the remaining index codes land after the value's codes, so ASGNARY pops the
			// index first and then the value.
			pList.addAll(OpList);								// リストを反映させる
			int nID = code.m_nID & ~TOKEN_MASK;
			switch (code.m_nID & TOKEN_MASK) {
			case TOKEN_VAR:
				PushID(pList, TOKEN_ASGN | nID, 0.0);
				break;
			case TOKEN_ARY:
				PushID(pList, TOKEN_ASGNARY, 0.0);
				break;
			default:
				// Error!! Bad Assign
				return false;
			}

		} else {
			// Restoring the cursor, token and word buffer rewinds the tokenizer, and the codes the
			// trial put in the scratch list are discarded.
			m_pToken = pToken;								// ループバック
			m_pPrevToken = pPrevToken;
			m_nTokenID = nTokenID;
			m_TokenValue = TokenValue;
			System.arraycopy(szToken, 0, m_szToken, 0, EXP_TOKEN_MAX_WORD);
			return ConditionalExp(pList);							// 条件式の評価
		}

		return true;
	}

}
