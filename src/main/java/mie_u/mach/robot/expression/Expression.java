/*
 * Compiles a small calculator language of ';'-terminated statements into a flat list of
 * stack-machine opcodes, then interprets that list one opcode at a time. Compile or AddCompile
 * runs Pass1, which is the GetToken lexer feeding a recursive-descent parser (Expressions,
 * AssignExp, ConditionalExp, RelationalExp, ArithmeticalExp, Term, PowFactor, AddressFactor,
 * Factor) that appends EXP_CODE entries to m_OpList and can fold constants. Pass2 then fixes jump
 * targets and user-function entry points. Evaluate, EvalOneStep, EvalDebug and EvalUserFunc walk
 * m_OpList with m_posList over a typed EXP_DATA stack, using the 200-slot m_Var array, the string
 * table and call frames addressed through m_nBasePtr. Code must be compiled before it is
 * evaluated, and external functions must be registered before compiling, because their list index
 * is stored in the opcodes.
 */
package mie_u.mach.robot.expression;

import android.support.annotation.NonNull;

import java.util.ArrayList;

public class Expression {
    /**
     * Each opcode ID packs its kind into the high byte (selected by TOKEN_MASK) and an index into
     * the low byte, so variable 3 is 0x0503. Kind TOKEN_OP (0) holds operators, whose low byte is
     * the operator character itself or one of the 0x80-0x86 codes below.
     */
    public static final int TOKEN_OP = 0;
    /**
     * End of data and the ';' statement end. Both are lexer tokens, and TOKEN_EOL is also the
     * opcode that pops a statement's value into m_Ans.
     */
    public static final int TOKEN_EOD = 0xFE00;
    public static final int TOKEN_EOL = 0xFF00;
    public static final int TOKEN_VAR = 0x0500;
    /**
     * The @ and % tokens: @[i] reads slot i of m_Var, and %[i] reads slot i of the current call
     * frame counted from m_nBasePtr.
     */
    public static final int TOKEN_ARY = 0x0600;
    public static final int TOKEN_ARG = 0x0C00;
    public static final int TOKEN_FUNC = 0x0900;
    public static final int TOKEN_IF = 0x0A00;
    public static final int TOKEN_GOTO = 0x0B00;
    /**
     * User functions are named by one letter; the low byte is that letter's index 0-25, which also
     * indexes m_posUsrFn.
     */
    public static final int TOKEN_USRFN = 0x0E00;
    public static final int TOKEN_DEFFN = 0x0F00;
    public static final int TOKEN_RET = 0x1000;
    public static final int TOKEN_PROC = 0x1100;
    /**
     * The low byte is the index into m_ExtUserList at the time of compiling.
     */
    public static final int TOKEN_EXTUSR = 0x1200;
    /**
     * &name pushes the variable's numeric ID, so @[&X] reads X.
     */
    public static final int TOKEN_ADRS = 0x1300;

    public static final char TOKEN_ARY_CHR = '@';
    public static final char TOKEN_ADRS_CHR = '&';
    public static final char TOKEN_ARG_CHR = '%';
    /**
     * Assignment opcodes run after the value (and, for @ and %, the index) are on the stack. They
     * push the stored value back, so an assignment can be used inside a larger expression such as
     * A=B=1.
     */
    public static final int TOKEN_ASGN = 0x0700;
    public static final int TOKEN_ASGNARY = 0x0800;
    public static final int TOKEN_ASGNARG = 0x0D00;

    public static final int TOKEN_CMT = 0x0100;
    public static final int TOKEN_WORD = 0x0200;
    public static final int TOKEN_STR = 0x0300;
    public static final int TOKEN_CONST = 0x0400;

    /**
     * Two-character comparisons and stack helpers get codes above the ASCII range, so they share
     * the kind-0 low byte with single-character operators such as '+'.
     */
    public static final int TOKEN_EQ = 0x0080;
    public static final int TOKEN_NE = 0x0081;
    public static final int TOKEN_LE = 0x0082;
    public static final int TOKEN_GE = 0x0083;
    public static final int TOKEN_PUSHANS = 0x0084;
    public static final int TOKEN_POP = 0x0085;
    public static final int TOKEN_DUPTOP = 0x0086;
    public static final int TOKEN_MASK = 0xFF00;

    /**
     * Statement terminator. DumpOpCode also writes it for TOKEN_EOL when no line-end string is
     * given.
     */
    public static final char END_OF_EQ = ';';

    public static final double FUNC_ERRVAL = 0.0;
    /**
     * Size of m_szToken including its '\0'. Longer words and hex literals are read in full, but
     * only their first 39 characters are kept.
     */
    public static final int EXP_TOKEN_MAX_WORD = 40;

    /**
     * Named variables are told apart by their first four characters only; see SearchVarName.
     */
    public static final int EXP_MAX_VAR_LEN = 4;

    /**
     * Function IDs stored in the low byte of TOKEN_FUNC opcodes. FUNC_NULL (0) is what SearchFunc
     * returns for an unknown name, so no table entry may use 0.
     */
    public static final int FUNC_NULL = 0;
    public static final int FUNC_ABS = 1;
    public static final int FUNC_SGN = 2;
    public static final int FUNC_MOD = 3;
    public static final int FUNC_CEIL = 4;
    public static final int FUNC_FLOOR = 5;
    public static final int FUNC_FIX = 6;
    public static final int FUNC_ROUND = 7;
    public static final int FUNC_FRAC = 8;
    public static final int FUNC_SQRT = 9;
    public static final int FUNC_SQR = 10;
    public static final int FUNC_INV = 11;
    public static final int FUNC_EXP = 12;
    public static final int FUNC_LOG = 13;
    public static final int FUNC_LOG10 = 14;
    public static final int FUNC_MIN = 15;
    public static final int FUNC_MAX = 16;
    public static final int FUNC_RAND = 17;
    public static final int FUNC_SIN = 18;
    public static final int FUNC_COS = 19;
    public static final int FUNC_TAN = 20;
    public static final int FUNC_ASIN = 21;
    public static final int FUNC_ACOS = 22;
    public static final int FUNC_ATAN = 23;
    public static final int FUNC_ATAN2 = 24;
    public static final int FUNC_SINH = 25;
    public static final int FUNC_COSH = 26;
    public static final int FUNC_TANH = 27;
    public static final int FUNC_J0 = 28;
    public static final int FUNC_J1 = 29;
    public static final int FUNC_JN = 30;
    public static final int FUNC_Y0 = 31;
    public static final int FUNC_Y1 = 32;
    public static final int FUNC_YN = 33;
    public static final int FUNC_FACT = 34;
    public static final int FUNC_GAMMA = 35;
    public static final int FUNC_LGAMMA = 36;
    public static final int FUNC_ERF = 37;
    public static final int FUNC_ERFC = 38;
    public static final int FUNC_IF = 39;

    /**
     * PROC_NULL (0) is the not-found result of SearchProc.
     */
    public static final int PROC_NULL = 0;
    public static final int PROC_WHILE = 1;
    public static final int PROC_FOR = 2;
    public static final int PROC_DOUNTIL = 3;
    public static final int PROC_DEF = 4;
    public static final int PROC_PRINT = 5;

    /**
     * Slot types of the runtime stack. EDTYPE_ERR comes only from GetTypeStackAt, for an index
     * outside the stack.
     */
    public static final int EDTYPE_VAL = 0;
    public static final int EDTYPE_STR = 1;
    public static final int EDTYPE_ADDR = 2;
    public static final int EDTYPE_ERR = 3;

    /**
     * Variable IDs below this are single letters (A is 0). Named variables get this value plus
     * their m_VarTable index, and at most this many names can be registered.
     */
    public static final int EXP_MAX_VAR = 100;
    /**
     * One user function per letter A-Z.
     */
    public static final int EXP_MAX_USRFN = 26;

    public static final double FUNC_EPS = 0.0000001;
    public static final double EX = 2.7182818284590452354;
    public static final double GAMMA = 0.57721566490153286061;
    /**
     * PI is what the word PI compiles to in Factor.
     */
    public static final double PI = 3.14159265358979323846;

    /**
     * Initial stack capacity, and the step by which CheckStack enlarges the stack.
     */
    public static final int DEF_STACK_SIZE = 256;

    /**
     * Procedure name with its PROC_ ID. A name ending in '*' (or '#') matches that prefix followed
     * by one letter (or digit); see SearchProc.
     */
    public class PROC_TABLE {
        public String pszName;
        public int nID;

        public PROC_TABLE(String name, int ID)
        {
            pszName = name;
            nID = ID;
        }
    }

    /**
     * nArg is the exact number of arguments that Factor requires for the function.
     */
    public class FUNC_TABLE {
        public String pszName;
        public int nID;
        public int nArg;

        public FUNC_TABLE(String name, int ID, int count)
        {
            pszName = name;
            nID = ID;
            nArg = count;
        }
    }

    /**
     * nPri only groups operators in GetSupportedOpList. Parsing precedence comes from the chain of
     * parser methods, not from this table.
     */
    public class OP_TABLE {
        public String pszName;
        public int nPri;

        public OP_TABLE(String name, int value)
        {
            pszName = name;
            nPri = value;
        }
    }

    /**
     * Snapshot of the lexer state taken by SaveToken, so AssignExp and AddressFactor can try one
     * reading of the input and rewind with ResumeToken if it fails.
     */
    public class SAVED_TOKEN_DATA {
        public int pToken;
        public int pPrevToken;

        public int nTokenID;
        public double TokenValue;
        public char[] szToken = new char[EXP_TOKEN_MAX_WORD];
        public int nLineNo;
    }

    /**
     * One compiled opcode. m_Data.m_Value carries a constant, a string index or a count, and
     * m_Data.m_Pos carries the jump target of TOKEN_IF and TOKEN_GOTO.
     */
    public class EXP_CODE {
        public int m_nID;
        public EXP_CONTENT m_Data;

        public EXP_CODE()
        {
            m_Data = new EXP_CONTENT();
        }
    }

    public class CodeList extends ArrayList<EXP_CODE> {
        private static final long serialVersionUID = 1L;

        public CodeList()
        {
            super();
        }
    }

    public class PosList extends ArrayList<Integer> {
        private static final long serialVersionUID = 1L;

        public PosList()
        {
            super();
        }
    }

    /**
     * Payload shared by opcodes and stack slots. Which field counts depends on the type: m_Value
     * for values, m_nID for string indexes, m_Pos for addresses and jump targets.
     */
    public class EXP_CONTENT {
        public double m_Value;
        public int m_nID;
        public int m_Pos;
    }

    /**
     * Typed runtime stack slot. Pops check m_nType and clear m_bOk on a mismatch.
     */
    public class EXP_DATA {
        public int m_nType;
        public EXP_CONTENT m_Data;

        public EXP_DATA()
        {
            m_Data = new EXP_CONTENT();
        }
    }

    /**
     * Host callback. The print hook gets a one-element array holding the text. An external
     * function gets its arguments in source order as Double, String or Integer (for addresses),
     * and its return value becomes the call's result.
     */
    public interface OnUserProcInterface {
        double onUserProc(Object[] obj);
    }

    /**
     * External function entry. Its position in m_ExtUserList is built into compiled TOKEN_EXTUSR
     * opcodes.
     */
    public class EXT_TABLE {
        public String pszName;
        public OnUserProcInterface userProc;

        public EXT_TABLE(String key, OnUserProcInterface proc)
        {
            pszName = key;
            userProc = proc;
        }
    }

    static{
        // The native methods below come from these libraries. If any library cannot be loaded, the
        // class fails to initialize.
        System.loadLibrary("ssl2c");
        System.loadLibrary("ssljni");
        System.loadLibrary("paramcurve");
    }
    /**
     * Native special functions called from EvalFunc for GAMMA, LGAMMA, BJ, BY and FACT.
     */
    public native double gamma(double x);
    public native double lgama(double x);
    public native double besselj(double n, double x);
    public native double bessely(double n, double x);
    public native double fctrl(int n);



    public boolean isxdigit(char c)
    {
        if(Character.isDigit(c)){ return true; }
        if(c >= 'A' && c <= 'F'){ return true; }
        if(c >= 'a' && c <= 'f'){ return true; }
        return false;
    }

    /**
     * Finds the end of a number the way C strtod does: optional sign, digits, optional point and
     * digits, optional exponent, also stepping over whitespace between these parts. It then parses
     * that span with Double.valueOf. next_offset[0] gets the index after the span even when
     * parsing fails and 0.0 is returned; for example "1e;" spans "1e", which Double.valueOf
     * rejects. "1.5e3;" stops at ';' and gives 1500. The array needs a non-numeric sentinel such
     * as the '\0' that AddCompile appends.
     */
    public double strtod(char[] ptr, int offset, int[] next_offset)
    {
        double v = 0;
        int o;

        o = offset;
        while(Character.isWhitespace(ptr[o])){ o++; }
        if(ptr[o] == '+' || ptr[o] == '-'){ o++; }
        while(Character.isWhitespace(ptr[o])){ o++; }
        while(Character.isDigit(ptr[o])){
            o++;
        }
        if(ptr[o] == '.'){ o++; }
        while(Character.isDigit(ptr[o])){
            o++;
        }
        while(Character.isWhitespace(ptr[o])){ o++; }
        if(ptr[o] == 'e' || ptr[o] == 'E'){
            o++;
            while(Character.isWhitespace(ptr[o])){ o++; }
            if(ptr[o] == '+' || ptr[o] == '-'){ o++; }
            while(Character.isWhitespace(ptr[o])){ o++; }
            while(Character.isDigit(ptr[o])){
                o++;
            }
        }

        next_offset[0] = o;
        int maxlen = o - offset;
        try{
            v = Double.valueOf(String.valueOf(ptr, offset, maxlen));
        }catch(NumberFormatException e){
            v = 0.0;
        }
        return v;
    }

    /**
     * Names in table order, each followed by pszSepa, including the last one. A null separator
     * joins the names directly.
     */
    public String GetSupportedFuncList(String pszSepa)
    {
        StringBuilder pBuff = new StringBuilder();

        for(int i = 0; i < s_FuncTable.length; i++){
            pBuff.append(s_FuncTable[i].pszName);
            if(pszSepa != null){
                pBuff.append(pszSepa);
            }
        }
        return pBuff.toString();
    }

    /**
     * Same layout as GetSupportedFuncList; the wildcard name DEF* appears as written.
     */
    public String GetSupportedProcList(String pszSepa)
    {
        StringBuilder pBuff = new StringBuilder();

        for(int i = 0; i < s_ProcTable.length; i++){
            pBuff.append(s_ProcTable[i].pszName);
            if(pszSepa != null){
                pBuff.append(pszSepa);
            }
        }
        return pBuff.toString();
    }

    /**
     * pszSepaPri is inserted before each name whose priority differs from the previous one, but
     * not at the start, because the first group has priority 0. With "," and "|" the output begins
     * "(,),|^,|*,/,|+,-,|==,".
     */
    public String GetSupportedOpList(String pszSepa, String pszSepaPri)
    {
        StringBuilder pBuff = new StringBuilder();

        int nMaxOp = 0;
        for(int i = 0; i < s_OpTable.length; i++){
            if(nMaxOp != s_OpTable[i].nPri){
                pBuff.append(pszSepaPri);
                nMaxOp = s_OpTable[i].nPri;
            }
            pBuff.append(s_OpTable[i].pszName);
            if(pszSepa != null){
                pBuff.append(pszSepa);
            }
        }
        return pBuff.toString();
    }


    /**
     * The hook receives the text built by EvalPrint. With no hook set, printed text is discarded.
     */
    public void SetPrintFunc(OnUserProcInterface pFunc)
    {
        m_pPrintFunc = pFunc;
    }

    /**
     * The key is upper-cased because the lexer upper-cases words. Register before Compile: the
     * parser looks names up and stores the list index. With duplicate keys the earlier entry wins,
     * because SearchExtUsrFn returns the first match.
     */
    public void SetExtUserFunc(String key, OnUserProcInterface pFunc)
    {
        m_ExtUserList.add(new EXT_TABLE(key.toUpperCase(), pFunc));
    }

    /**
     * Turns compile-time constant folding on or off. It affects only code compiled afterwards.
     */
    public void SetOptConstFlag(boolean bFlag)
    {
        m_bOptConst = bFlag;
    }

    public boolean GetOptConstFlag()
    {
        return m_bOptConst;
    }


    public Expression()
    {
        Reset();
    }

    /**
     * Clears the program and all variable values. Registered external functions and the output
     * format survive.
     */
    public void Reset()
    {
        Clear();
        ClearAllVar();
    }

    /**
     * Drops the compiled program, its string and variable-name tables, breakpoints, user-function
     * entries and the stack, but keeps the values in m_Var. Nulling m_pSrcBuff makes IsEmpty
     * report true. With m_pStack null, pushes do nothing until AddCompile or EvalOneStep allocates
     * a stack.
     */
    public void Clear()
    {
        ClearBreakPoint();

        ClearUsrFn();
        m_OpList.clear();
        m_BPList.clear();
        m_StrArray.clear();
        m_VarTable.clear();

        m_pSrcBuff = null;
        m_pToken = 0;
        m_pPrevToken = 0;
        m_pStack = null;
        m_nStackMax = 0;
        m_nStackPtr = 0;
        m_nBasePtr = 0;
        m_nLineNo = -1;

        m_szToken[0] = '\0';
        m_posList = -1;

        m_Ans = 0;
        m_bOk = true;
    }

    /**
     * -1 marks a letter with no function; ProcDefFn and Pass2 test for it.
     */
    public void ClearUsrFn()
    {
        for(int i = 0; i < EXP_MAX_USRFN; i++){
            m_posUsrFn[i] = -1;
        }
    }

    /**
     * Zeroes all 200 slots: the letters, the middle range reachable through @[...], and the named
     * variables.
     */
    public void ClearAllVar()
    {
        for(int i = 0; i < 200; i++){
            m_Var[i] = 0.0;
        }
    }

    public void ClearExtUsrFn()
    {
        m_ExtUserList.clear();
    }

    /**
     * Empty means nothing was compiled, or a successful compile produced no opcodes (for example a
     * text holding only ';'). A failed compile that produced no opcodes is not empty, so callers
     * still see the error.
     */
    public boolean IsEmpty()
    {
        if(m_pSrcBuff == null){ return true; }
        if(m_bOk == true && m_OpList.isEmpty()){
            return true;
        }
        return false;
    }

    /**
     * Starts a fresh program: opcodes, strings, variable names, breakpoints and user-function
     * entries are reset, while variable values and external functions stay. m_posUsrFn has to be
     * cleared before parsing because ProcDefFn rejects a letter whose entry is already set.
     */
    public boolean Compile(String szBuff)
    {
        ClearUsrFn();
        ClearBreakPoint();

        m_bOk = true;
        m_OpList.clear();
        m_BPList.clear();
        m_StrArray.clear();
        m_VarTable.clear();

        m_bOk = AddCompile(szBuff);
        return m_bOk;
    }

    /**
     * Parses szBuff and appends its opcodes to m_OpList, then Pass2 walks the whole list. A fresh
     * stack is allocated first because constant folding evaluates on the runtime stack while
     * parsing. The appended '\0' is the sentinel the lexer stops at. The string and variable-name
     * tables are not cleared here, so their indexes in earlier code keep their meaning.
     */
    public boolean AddCompile(String szBuff)
    {
        m_nStackPtr = 0;
        m_nBasePtr = 0;
        m_nStackMax = DEF_STACK_SIZE;

        m_pStack = new EXP_DATA[m_nStackMax];
        for(int i = 0; i < m_nStackMax; i++){
            m_pStack[i] = new EXP_DATA();
        }

        m_posList = -1;
        m_pSrcBuff = szBuff.concat("\0").toCharArray();

        Pass1();
        Pass2();

        // A stack size of 0 leaves the buffer allocated; EvalOneStep resizes and reuses it on the
        // next run.
        m_nStackMax = 0;
        m_nStackPtr = 0;
        m_nBasePtr = 0;
        m_posList = -1;

        return m_bOk;
    }

    public boolean IsError()
    {
        return !m_bOk;
    }

    /**
     * Reads the first token as lookahead, then parses the statement sequence. Success needs the
     * sequence to end exactly at end of data, so a stray token such as an unmatched ')' makes
     * Expressions stop and the compile fail. On failure, m_pPrevToken, m_pToken and m_nLineNo mark
     * where parsing stopped (see GetParsePos).
     */
    protected boolean Pass1()
    {
        CodeList pList = m_OpList;

        m_pToken = 0;
        m_pPrevToken = 0;
        m_nLineNo = 0;
        m_szToken[0] = '\0';

        m_nTokenID = GetToken();

        if(Expressions(pList) && m_nTokenID == TOKEN_EOD){
            m_bOk = true;
        }else{
            m_bOk = false;
        }

        return m_bOk;
    }

    /**
     * Fixes up the parsed list in one forward walk. User-function entries are recomputed from the
     * DEFFN opcodes, replacing the values Pass1 left.
     */
    protected boolean Pass2()
    {
        int pList_index = 0, pList_index_prev;
        EXP_CODE ldata;
        int nID;

        ClearUsrFn();
        while(pList_index < m_OpList.size()){
            pList_index_prev = pList_index;

            ldata = m_OpList.get(pList_index++);
            nID = ldata.m_nID & ~TOKEN_MASK;
            switch(ldata.m_nID & TOKEN_MASK){
                // The parser records each target as the last opcode before the point where
                // execution continues, because EvalOneStep runs the op at m_Pos next. For example,
                // the IF of "A?1:2" is recorded at 3 (its GOTO) and becomes 4, the first op of the
                // else part. A loop that starts an empty list records -1, which is size()-1.
                case TOKEN_IF:
                case TOKEN_GOTO:
                    // jump targets move to the op after the recorded one; an unset target goes to the start
                    if(ldata.m_Data.m_Pos == -1){
                        ldata.m_Data.m_Pos = 0;
                    }else{
                        // The get bounds-checks the old target; only the increment changes the
                        // entry.
                        m_OpList.get(ldata.m_Data.m_Pos++);
                    }
                    m_OpList.set(pList_index_prev, ldata);
                    break;

                // The entry point is the op after DEFFN, which is the body's first opcode. A
                // second DEFFN for the same letter fails the compile.
                case TOKEN_DEFFN:
                    if(m_posUsrFn[nID] == -1){
                        m_posUsrFn[nID] = pList_index;
                    }else{
                        m_bOk = false;
                    }
                    break;
            }
        }

        return m_bOk;
    }

    /**
     * Character span of the last token read and its 0-based line. After a failed Compile this
     * locates the error.
     */
    public int GetParsePos(int[] pStart, int[] pEnd)
    {
        pStart[0] = m_pPrevToken;
        pEnd[0] = m_pToken;
        return m_nLineNo;
    }


    /**
     * Returns the new opcode's index, so jump sources can be patched later with SetJumpAdr.
     */
    protected int PushID(CodeList pList, int nID, double fValue)
    {
        EXP_CODE c = new EXP_CODE();
        c.m_nID = nID;
        c.m_Data.m_Value = fValue;
        pList.add(c);
        return pList.size() - 1;
    }

    /**
     * Removes the last opcode; constant folding uses it to take back operands. On an empty list it
     * returns TOKEN_EOD and leaves pValue untouched.
     */
    protected int PopID(CodeList pList, double[] pValue)
    {
        if(pList.isEmpty()){
            return TOKEN_EOD;
        }
        EXP_CODE c = pList.remove(pList.size() - 1);
        if(pValue != null){
            pValue[0] = c.m_Data.m_Value;
        }
        return c.m_nID;
    }

    /**
     * Stores a raw jump target; Pass2 later moves it one op forward.
     */
    protected void SetJumpAdr(CodeList pList, int posAt, int posTarget)
    {
        EXP_CODE pc = pList.get(posAt);
        pc.m_Data.m_Pos = posTarget;
        pList.set(posAt, pc);
    }

    /**
     * Linear search from posStart for an opcode of kind nOp with low byte nID, giving -1 when
     * there is none. At run time it finds the RET that closes a DEF body.
     */
    protected int SearchOpCode(int posStart, int nOp, int nID)
    {
        int posList = posStart;
        EXP_CODE pcode;
        while(posList < m_OpList.size()){
            pcode = m_OpList.get(posList++);
            if((pcode.m_nID & TOKEN_MASK) == nOp){
                if((pcode.m_nID & ~TOKEN_MASK) == nID){
                    return posList - 1;
                }
            }
        }
        return -1;
    }

    /**
     * Index of the first opcode after the next TOKEN_EOL at or after posStart, i.e. the start of
     * the next statement. It is -1 when there is no EOL or the EOL is the last opcode. With
     * [CONST, EOL, CONST, EOL], a start of 0 gives 2 and a start of 2 gives -1.
     */
    protected int SearchTOL(int posStart)
    {
        if(posStart < 0){
            posStart = 0;
        }
        posStart = SearchOpCode(posStart, TOKEN_EOL, 0);
        if(posStart >= 0){ posStart++; }
        if(posStart >= m_OpList.size()){ posStart = -1; }
        return posStart;
    }

    /**
     * True only if the top nCount entries are all constants; a list that is too short gives false.
     * So is a jump landing after the first of them (a ?: whose else-part ends in one of them): a
     * fold would move the code that the jump must reach.
     */
    protected boolean IsTopConst(CodeList pList, int nCount)
    {
        int pos;

        for(EXP_CODE c : pList){
            if(((c.m_nID & TOKEN_MASK) == TOKEN_IF || (c.m_nID & TOKEN_MASK) == TOKEN_GOTO)
                    && c.m_Data.m_Pos >= pList.size() - nCount){
                return false;
            }
        }
        pos = pList.size() - 1;
        while(nCount-- > 0){
            if(pos < 0){ return false; }
            if((pList.get(pos--).m_nID & TOKEN_MASK) != TOKEN_CONST){ return false; }
        }
        return true;
    }


    /**
     * Renders m_OpList as postfix text in execution order; with a space separator, "A=B+1;" shows
     * as "B 1 + =A ;". pszSepa goes between opcodes but not right after a line end. pnEvalS and
     * pnEvalE receive the character span of the opcode at m_posList, the next one to run, or 0 and
     * 0 when m_posList does not point into the list, as before a run or after it ends.
     */
    public String DumpOpCode(String pszSepa, String pszEOL, int[] pnEvalS, int[] pnEvalE)
    {
        int posList = 0;
        EXP_CODE pCode;
        StringBuilder pBuff = new StringBuilder();
        String szTemp;
        int nID;

        boolean bEOL = true;
        boolean bEval = false;

        pnEvalS[0] = pnEvalE[0] = -1;
        while(posList < m_OpList.size()){

            if(pszSepa != null && !bEOL){ pBuff.append(pszSepa); }
            bEOL = false;

            if(pnEvalS[0] < 0 && m_posList >= 0){
                if(posList == m_posList){
                    pnEvalS[0] = pBuff.length();
                    bEval = true;
                }
            }

            pCode = m_OpList.get(posList++);
            nID = pCode.m_nID & ~TOKEN_MASK;

            switch(pCode.m_nID & TOKEN_MASK){
                case TOKEN_EOL:
                {
                    if(pszEOL != null){
                        pBuff.append(pszEOL);
                    }else{
                        pBuff.append(END_OF_EQ);
                    }
                    bEOL = true;
                }
                break;
                case TOKEN_CONST:
                {
                    // Constants use the current output format, so the dump follows SetFormat.
                    szTemp = FormatValue(pCode.m_Data.m_Value);
                    pBuff.append(szTemp);
                }
                break;
                case TOKEN_STR:
                {
                    pBuff.append('"');
                    // The stored value is the string's index in m_StrArray.
                    pBuff.append(m_StrArray.get((int)pCode.m_Data.m_Value));
                    pBuff.append('"');
                }
                break;
                case TOKEN_ARG:
                {
                    pBuff.append(TOKEN_ARG_CHR);
                }
                break;
                case TOKEN_ARY:
                {
                    pBuff.append(TOKEN_ARY_CHR);
                }
                break;
                case TOKEN_VAR:
                {
                    // IDs below EXP_MAX_VAR are letters; the rest index m_VarTable.
                    if(nID < EXP_MAX_VAR){
                        pBuff.append((char)(nID + 'A'));
                    }else{
                        pBuff.append(m_VarTable.get(nID - EXP_MAX_VAR));
                    }
                }
                break;
                case TOKEN_ASGN:
                {
                    // An assignment is printed after its operands, as '=' plus the target.
                    pBuff.append('=');
                    if(nID < EXP_MAX_VAR){
                        pBuff.append((char)(nID + 'A'));
                    }else{
                        pBuff.append(m_VarTable.get(nID - EXP_MAX_VAR));
                    }
                }
                break;
                case TOKEN_ASGNARG:
                {
                    pBuff.append('=');
                    pBuff.append(TOKEN_ARG_CHR);
                }
                break;
                case TOKEN_DEFFN:
                {
                    pBuff.append((char)(nID + 'A'));
                    pBuff.append("()=");
                }
                break;
                case TOKEN_ASGNARY:
                {
                    pBuff.append('=');
                    pBuff.append(TOKEN_ARY_CHR);
                }
                break;
                case TOKEN_IF:
                {
                    pBuff.append('?');
                }
                break;
                case TOKEN_GOTO:
                {
                    pBuff.append(':');
                }
                break;
                case TOKEN_USRFN:
                {
                    pBuff.append((char)(nID + 'A'));
                    pBuff.append("()");
                }
                break;
                case TOKEN_EXTUSR:
                {
                    pBuff.append(m_ExtUserList.get(nID).pszName);
                }
                break;
                case TOKEN_RET:
                {
                    pBuff.append("RET");
                }
                break;
                case TOKEN_FUNC:
                {
                    // The low byte is a FUNC_ ID, converted to a table row by SearchFunc(int).
                    if((nID = SearchFunc(nID)) >= 0){
                        pBuff.append(s_FuncTable[nID].pszName);
                    }else{
                        pBuff.append("Func?");
                    }
                }
                break;
                case TOKEN_PROC:
                {
                    // For TOKEN_PROC the low byte is a s_ProcTable row, as SearchProc sets it for
                    // exact names.
                    pBuff.append(s_ProcTable[nID].pszName);
                }
                break;
                case TOKEN_ADRS:
                {
                    pBuff.append(TOKEN_ADRS_CHR);
                    if(nID < EXP_MAX_VAR){
                        pBuff.append((char)(nID + 'A'));
                    }else{
                        pBuff.append(m_VarTable.get(nID - EXP_MAX_VAR));
                    }
                }
                break;
                default:
                    switch(nID){
                        case TOKEN_EQ:
                        {
                            pBuff.append("==");
                        }
                        break;
                        case TOKEN_NE:
                        {
                            pBuff.append("!=");
                        }
                        break;
                        case TOKEN_LE:
                        {
                            pBuff.append("<=");
                        }
                        break;
                        case TOKEN_GE:
                        {
                            pBuff.append(">=");
                        }
                        break;
                        case TOKEN_PUSHANS:
                        {
                            pBuff.append("ANS");
                        }
                        break;
                        case TOKEN_POP:
                        {
                            pBuff.append("POP");
                        }
                        break;
                        case TOKEN_DUPTOP:
                        {
                            pBuff.append("DUP");
                        }
                        break;
                        default:
                        {
                            // Other kind-0 opcodes are single-character operators, printed as that
                            // character; unary minus shows as '_'.
                            pBuff.append((char)pCode.m_nID);
                        }
                        break;
                    }
                    break;
            }
            if(bEval){
                pnEvalE[0] = pBuff.length();
                bEval = false;
            }
        }

        if(pnEvalS[0] < 0){
            pnEvalE[0] = pnEvalS[0] = 0;
        }
        return pBuff.toString();
    }


    /**
     * A non-empty string is used as a String.format pattern for each value and takes precedence
     * over the width mode. Null or empty turns the pattern off.
     */
    public void SetFormat(String pszFmt)
    {
        if(pszFmt != null){
            m_szFmt = new String(pszFmt);
        }else{
            m_szFmt = "";
        }
        m_nFmtWidth = 0;
    }

    /**
     * Width mode: MakeFormatString picks fixed or exponent notation for each value using fmin and
     * fmax.
     */
    public void SetFormat(int nWidth, double fmin, double fmax)
    {
        m_szFmt = "";
        m_nFmtWidth = nWidth;
        m_FmtMin = fmin;
        m_FmtMax = fmax;
    }

    /**
     * Picks the format in this order: explicit pattern, then width mode, then "%g" (six
     * significant digits). String.format follows the default locale, so the decimal separator may
     * not be '.'.
     */
    public String FormatValue(double fValue)
    {
        String buff, szFmt;

        if(!m_szFmt.isEmpty()){
            buff = String.format(m_szFmt, fValue);
        }else{
            if(m_nFmtWidth > 0){
                szFmt = MakeFormatString(fValue, m_nFmtWidth, m_FmtMin, m_FmtMax, false);
                buff = String.format(szFmt, fValue);
            }else{
                buff = String.format("%g", fValue);
            }
        }
        return buff;
    }

    /**
     * Builds a pattern of total width nLen. Non-zero magnitudes below fMin, and magnitudes at or
     * above fMax, use exponent notation with nLen-8 decimals; nLen 12 gives "% 12.4e", and nLen
     * needs to be at least 8 for that precision to be valid. bSgn selects the '+' flag; otherwise
     * the ' ' flag reserves a column for the sign.
     */
    public String MakeFormatString(double fValue, int nLen, double fMin, double fMax, boolean bSgn)
    {
        String szFormat;
        int nUnder;

        double fAbs = Math.abs(fValue);
        if((fAbs > 0 && fAbs < fMin) || fAbs >= fMax){
            szFormat = String.format("%%%c%d.%de", bSgn ? '+' : ' ', nLen, nLen - 8);
        }else{
            // Example: 123.4 with nLen 10 and fMax 1e5 counts 10 and 100 below it, so nUnder is 5
            // and the string is "% 10.5f".
            nUnder = 3;
            // Each power of ten not above the magnitude costs one decimal, so the width stays
            // nLen. The starting 3 covers the sign column, one integer digit and the point: 1.5
            // with nLen 10 gives "% 10.7f", printing " 1.5000000".
            for(double f = 10; f < fMax; f *= 10){
                if(fAbs < f){ break; }
                nUnder++;
            }
            szFormat = String.format("%%%c%d.%df", bSgn ? '+' : ' ', nLen, nLen - nUnder);
        }

        return szFormat;
    }


    /**
     * -1 makes the next EvalOneStep reinitialize the stack and start from the first opcode;
     * variables keep their values.
     */
    public void Restart()
    {
        m_posList = -1;
    }

    /**
     * Runs the whole program from the start and returns the value of the last statement.
     */
    public double Evaluate()
    {
        Restart();
        while(EvalOneStep()){
            ;
        }
        return GetEvaluatedAns();
    }

    /**
     * Each statement's EOL pops its value, so a value still on the stack here means the stack was
     * left unbalanced. That value is taken as the answer and m_bOk is cleared.
     */
    public double GetEvaluatedAns()
    {
        if(m_nStackPtr > 0){
            m_Ans = PopValue();
            m_bOk = false;
        }
        return m_Ans;
    }

    /**
     * Calls user function nID (0 for A) from host code with the given arguments and returns its
     * result. The frame has the same layout as a TOKEN_USRFN call: the slot at m_nBasePtr (%[0])
     * holds the argument count and becomes the result, and %[1] onward hold the arguments,
     * followed by the count, a return address and the saved base. The return address -1 makes the
     * function's RET end the step loop.
     */
    public double EvalUserFunc(int nID, @NonNull double... lpfParam)
    {
        double lfValue = 0;

        if(nID < 0 || nID >= EXP_MAX_USRFN){
            m_bOk = false;
            return lfValue;
        }
        if(m_posUsrFn[nID] < 0){
            m_bOk = false;
            return lfValue;
        }


        // Placeholder for %[0]. It is overwritten with the argument count below and read back as
        // the result.
        PushValue(0);

        for(int i = 0, nLen = lpfParam.length; i < nLen; i++){
            PushValue(lpfParam[i]);
        }
        PushValue(lpfParam.length);

        PushAddr(-1);
        PushInt(m_nBasePtr);


        // There are four slots besides the arguments: the placeholder, the count, the address and
        // the saved base. Two arguments pushed from an empty stack leave the pointer at 6 and the
        // base at 0.
        m_nBasePtr = m_nStackPtr - lpfParam.length - 4;
        SetValueStackAt(m_nBasePtr, lpfParam.length);

        int posOld = m_posList;
        m_posList = m_posUsrFn[nID];
        while(EvalOneStep()){
            ;
        }
        // RET restores -1; any other position means the loop stopped before reaching the
        // function's RET.
        if(m_posList != -1){
            m_bOk = false;
        }
        // RET dropped the arguments, so %[0] is now on top.
        lfValue = PopValue();
        m_posList = posOld;
        return lfValue;
    }

    /**
     * Continues from the current position until the next opcode to run is a breakpoint, returning
     * true before it runs, or until the program ends, returning false. Call Restart first for a
     * new run. Calling again resumes by executing the breakpoint opcode.
     */
    public boolean EvalDebug()
    {
        while(EvalOneStep()){
            if(IsBreakPoint(m_posList)){
                return true;
            }
        }
        return false;
    }

    /**
     * Executes one opcode and returns whether another remains. With m_posList below 0 the step
     * only initializes: it resets the answer, stack and base, sizes the stack to at least
     * DEF_STACK_SIZE or the opcode count, and positions at 0. It returns false at once if there is
     * no code or the compile failed.
     */
    public boolean EvalOneStep()
    {
        int nID;
        double lfValue;

        EXP_CODE ldata;
        if(m_posList < 0){
            m_Ans = 0;
            m_nStackPtr = 0;
            m_nBasePtr = 0;
            m_nStackMax = m_OpList.size();
            if(m_nStackMax == 0 || !m_bOk){
                return false;
            }
            if(m_nStackMax < DEF_STACK_SIZE){
                m_nStackMax = DEF_STACK_SIZE;
            }
            if(m_pStack == null || m_pStack.length < m_nStackMax){
                m_pStack = new EXP_DATA[m_nStackMax];
                for(int i = 0; i < m_nStackMax; i++){
                    m_pStack[i] = new EXP_DATA();
                }
            }


            m_posList = 0;
        }else{
            // m_posList is advanced before execution, so jumps and calls overwrite it, and
            // PushAddr records the return point after the current opcode.
            ldata = m_OpList.get(m_posList++);

            nID = ldata.m_nID & ~TOKEN_MASK;
            switch(ldata.m_nID & TOKEN_MASK){
                case TOKEN_ADRS:
                    // Pushes the variable's ID itself, for use as an @ index.
                    PushValue(nID);
                    break;
                case TOKEN_VAR:
                    lfValue = GetVar(nID);
                    PushValue(lfValue);
                    break;
                case TOKEN_ASGN:
                    lfValue = PopValue();
                    SetVar(nID, lfValue);
                    PushValue(lfValue);
                    break;


                case TOKEN_ARY:
                    // The index comes from the stack: @[0] is A and @[100] is the first named
                    // variable.
                    nID = PopInt();
                    PushValue(GetVar(nID));
                    break;
                case TOKEN_ASGNARY:
                    // The index was compiled after the value (see AssignExp), so it is on top.
                    nID = PopInt();
                    lfValue = PopValue();
                    SetVar(nID, lfValue);
                    PushValue(lfValue);
                    break;

                case TOKEN_ARG:
                    nID = PopInt();
                    lfValue = GetArg(nID);
                    PushValue(lfValue);
                    break;
                case TOKEN_ASGNARG:
                    nID = PopInt();
                    lfValue = PopValue();
                    SetArg(nID, lfValue);
                    PushValue(lfValue);
                    break;
                case TOKEN_USRFN:
                    // Builds a call frame like EvalUserFunc does; once the address and base are
                    // pushed, the argument count sits three slots below the top. An undefined
                    // letter instead drops its arguments, leaving the 0 placeholder pushed by
                    // Factor as the result.
                    if(m_posUsrFn[nID] >= 0){
                        PushAddr(m_posList);
                        PushInt(m_nBasePtr);

                        int nArgLen = GetIntStackAt(m_nStackPtr - 3);
                        m_nBasePtr = m_nStackPtr - nArgLen - 4;
                        SetValueStackAt(m_nBasePtr, nArgLen);

                        m_posList = m_posUsrFn[nID];
                    }else{
                        int lDel = PopInt();

                        m_nStackPtr -= lDel;
                    }
                    break;

                case TOKEN_DEFFN:
                    // When normal flow reaches a definition, it is skipped: execution continues
                    // after its matching RET.
                    m_posList = SearchOpCode(m_posList, TOKEN_RET, nID);
                    m_posList++;
                    break;

                case TOKEN_RET:
                {
                    // Unwinds a call: pops the base and the return address, then the count and
                    // that many argument slots, leaving %[0] on top as the result.
                    m_nBasePtr = PopInt();
                    m_posList = PopAddr();

                    int lDel = PopInt();
                    m_nStackPtr -= lDel;
                }
                break;

                case TOKEN_GOTO:
                    m_posList = ldata.m_Data.m_Pos;
                    break;
                case TOKEN_IF:
                    // The condition is consumed. Zero jumps to the else part or loop exit;
                    // non-zero falls through.
                    lfValue = PopValue();
                    if(lfValue == 0){
                        m_posList = ldata.m_Data.m_Pos;
                    }
                    break;

                case TOKEN_FUNC:
                    EvalFunc(nID);
                    break;
                case TOKEN_PROC:
                    EvalProc(nID);
                    break;

                case TOKEN_STR:
                    // Strings travel as typed indexes; using one in arithmetic clears m_bOk
                    // through PopValue.
                    PushStrID((int)ldata.m_Data.m_Value);
                    break;
                case TOKEN_CONST:
                    PushValue(ldata.m_Data.m_Value);
                    break;

                case TOKEN_EOL:
                    // Statement end: its value becomes the answer that TOKEN_PUSHANS and GetAns
                    // return.
                    m_Ans = PopValue();
                    break;

                case TOKEN_EXTUSR:
                {
                    // Arguments are popped from the top and stored back to front, so lpData is in
                    // source order. The 0 placeholder under them is then replaced by the
                    // callback's result. An index beyond the current list, as when external
                    // functions were cleared after compiling, drops the arguments and leaves 0.
                    if(nID < m_ExtUserList.size()){
                        int lDel = PopInt();

                        Object lpData[] = new Object[lDel];

                        for(int i = 0; i < lDel; i++){
                            switch(GetTypeStackTop()){
                                case EDTYPE_VAL:
                                    lpData[lDel - i - 1] = PopValue();
                                    break;
                                case EDTYPE_STR:
                                    lpData[lDel - i - 1] = m_StrArray.get(PopStrID());
                                    break;
                                case EDTYPE_ADDR:
                                    lpData[lDel - i - 1] = PopAddr();
                                    break;
                                default:
                                    lpData[lDel - i - 1] = null;
                                    break;
                            }
                        }
                        lfValue = m_ExtUserList.get(nID).userProc.onUserProc(lpData);

                        PopValue();
                        PushValue(lfValue);
                    }else{
                        int lDel = PopInt();
                        m_nStackPtr -= lDel;
                    }
                }
                break;

                default:
					 EvalOperator(ldata.m_nID);
                break;
            }
        }
        return m_posList >= 0 && m_posList < m_OpList.size();
    }


    /**
     * Applies a kind-0 opcode. Binary operators pop the right operand first, so for 7-2 the stack
     * holds 7, 2 and the result is 5. Comparisons push 1.0 or 0.0. TOKEN_PUSHANS pushes the last
     * answer without popping anything.
     */
    protected void EvalOperator(int nID)
    {
        double rhs, lhs;
        if(nID == TOKEN_PUSHANS){
            PushValue(m_Ans);
            return;
        }

        rhs = PopValue();
        switch(nID){
            case TOKEN_POP:
                break;
            case TOKEN_DUPTOP:
                PushValue(rhs);
                PushValue(rhs);
                break;

            case '_':
                PushValue(-rhs);
                break;

            default:
                lhs = PopValue();
                switch(nID){
                    case '^':
                        PushValue(Math.pow(lhs, rhs));
                        break;

                    case '*':
                        PushValue(lhs * rhs);
                        break;
                    case '/':
                        PushValue(lhs / rhs);
                        break;

                    case '+':
                        PushValue(lhs + rhs);
                        break;
                    case '-':
                        PushValue(lhs - rhs);
                        break;

                    case TOKEN_EQ:
                        PushValue(lhs == rhs ? 1.0 : 0.0);
                        break;
                    case TOKEN_NE:
                        PushValue(lhs != rhs ? 1.0 : 0.0);
                        break;
                    case TOKEN_LE:
                        PushValue(lhs <= rhs ? 1.0 : 0.0);
                        break;
                    case TOKEN_GE:
                        PushValue(lhs >= rhs ? 1.0 : 0.0);
                        break;
                    case '<':
                        PushValue(lhs < rhs ? 1.0 : 0.0);
                        break;
                    case '>':
                        PushValue(lhs > rhs ? 1.0 : 0.0);
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The last argument is on top (rhs), and two-argument functions pop the first into lhs, so
     * MOD(7,3) has lhs 7 and rhs 3. Some domain errors give 0 instead of NaN: SQRT and LOG of
     * negatives, INV of 0, MOD by 0, ASIN and ACOS outside [-1,1], and LGAMMA of non-positive
     * values.
     */
    protected void EvalFunc(int nID)
    {
        double rhs, lhs;

        rhs = PopValue();
        switch(nID){
            case FUNC_ABS:
                PushValue(Math.abs(rhs));
                break;
            case FUNC_SGN:
                if(rhs > 0){
                    PushValue(1);
                }else if(rhs < 0){
                    PushValue(-1);
                }else{
                    PushValue(0);
                }
                break;
            case FUNC_MOD:
                lhs = PopValue();
                // Java % keeps the dividend's sign, so MOD(-7,3) is -1.
                PushValue(rhs != 0 ? lhs % rhs : 0);
                break;
            case FUNC_CEIL:
                PushValue(Math.ceil(rhs));
                break;
            case FUNC_FLOOR:
                PushValue(Math.floor(rhs));
                break;
            case FUNC_FIX:
                // Truncates toward zero through an int cast, so values beyond the int range
                // saturate.
                PushValue((int)rhs);
                break;
            case FUNC_ROUND:
                PushValue(MathFunc.nint(rhs));
                break;
            case FUNC_FRAC:
                // Also keeps the sign: FRAC(-2.5) is -0.5.
                PushValue(rhs % 1.0);
                break;
            case FUNC_SQRT:
                PushValue(rhs >= 0 ? Math.sqrt(rhs) : 0);
                break;
            case FUNC_SQR:
                PushValue(rhs * rhs);
                break;
            case FUNC_INV:
                PushValue(rhs != 0 ? 1.0 / rhs : 0);
                break;
            case FUNC_EXP:
                PushValue(Math.exp(rhs));
                break;
            case FUNC_LOG:
                // Only negatives are guarded; LOG(0) reaches Math.log and gives negative infinity.
                PushValue(rhs >= 0 ? Math.log(rhs) : 0);
                break;
            case FUNC_LOG10:
                PushValue(rhs >= 0 ? Math.log10(rhs) : 0);
                break;
            case FUNC_MAX:
                lhs = PopValue();
                PushValue(lhs <= rhs ? rhs : lhs);
                break;
            case FUNC_MIN:
                lhs = PopValue();
                PushValue(lhs >= rhs ? rhs : lhs);
                break;
            case FUNC_RAND:
                // Uniform in [0, rhs), or in (rhs, 0] for a negative rhs.
                PushValue(Math.random() * rhs);
                break;

            case FUNC_SIN:
                PushValue(Math.sin(rhs));
                break;
            case FUNC_COS:
                PushValue(Math.cos(rhs));
                break;
            case FUNC_TAN:
                PushValue(Math.tan(rhs));
                break;

            case FUNC_ASIN:
                PushValue(Math.abs(rhs) <= 1.0 ? Math.asin(rhs) : 0);
                break;

            case FUNC_ACOS:
                PushValue(Math.abs(rhs) <= 1.0 ? Math.acos(rhs) : 0);
                break;
            case FUNC_ATAN:
                PushValue(Math.atan(rhs));
                break;
            case FUNC_ATAN2:
                lhs = PopValue();
                PushValue(Math.atan2(lhs, rhs));
                break;

            case FUNC_SINH:
                PushValue(Math.sinh(rhs));
                break;
            case FUNC_COSH:
                PushValue(Math.cosh(rhs));
                break;
            case FUNC_TANH:
                PushValue(Math.tanh(rhs));
                break;

            case FUNC_JN:
            {
                lhs = PopValue();
                PushValue(besselj(lhs, rhs));
            }
            break;
            case FUNC_YN:
            {
                lhs = PopValue();
                PushValue(bessely(lhs, rhs));
            }
            break;

            case FUNC_GAMMA:
                PushValue(gamma(rhs));
                break;
            case FUNC_FACT:
                PushValue(fctrl((int)rhs));
                break;
            case FUNC_LGAMMA:
                PushValue(rhs > 0 ? lgama(rhs) : 0);
                break;

            case FUNC_IF:
            {
                // For IF(c,a,b), b is on top, a below it and c at the bottom. All three arguments
                // are evaluated before the choice, unlike c?a:b.
                double thenValue = PopValue();
                lhs = PopValue();
                PushValue(lhs == 0 ? rhs : thenValue);
            }
            break;
        }
    }

    protected void EvalProc(int nID)
    {
        // Loops and DEF compile to jumps, so PRINT is the only procedure that produces a
        // TOKEN_PROC. nID is a s_ProcTable row.
        switch(s_ProcTable[nID].nID){
            case PROC_PRINT:
                EvalPrint();
                break;

            default:
            {
            }
            break;
        }
    }

    protected void EvalPrint()
    {
        // Pops the item count pushed by ProcPrint, then the items from the top down, prepending
        // each so the text comes out in source order; numbers go through FormatValue. A negative
        // count (from a trailing comma) suppresses the newline. The positive count is pushed back
        // as the value of the PRINT expression, so PRINT("X=",1) builds "X=" plus the formatted 1
        // plus "\n" and yields 2.
        int n = PopInt();
        String szText = new String();

        boolean bCRLF = true;
        if(n < 0){
            bCRLF = false;
            n = -n;
        }
        String szTmp;
        for(int i = 0; i < n; i++){
            switch(GetTypeStackTop()){
                case EDTYPE_VAL:
                    szTmp = FormatValue(PopValue());
                    szText = szTmp.concat(szText);
                    break;
                case EDTYPE_STR:
                    szText = m_StrArray.get(PopStrID()).concat(szText);
                    break;
                default:
                    m_bOk = false;
                    break;
            }
        }
        if(bCRLF){
            szText = szText.concat("\n");
        }
        PushInt(n);

        if(m_pPrintFunc != null){
            Object obj[] = {szText};
            m_pPrintFunc.onUserProc(obj);
        }
    }

    /**
     * Grows the stack by DEF_STACK_SIZE slots when it is full, keeping the existing slots. Returns
     * false only when no stack exists, which makes the caller's push do nothing.
     */
    protected boolean CheckStack()
    {
        if(m_pStack == null){ return false; }

        if(m_nStackPtr >= m_nStackMax){
            EXP_DATA[] p;
            int nLen = m_nStackMax + DEF_STACK_SIZE;
            p = new EXP_DATA[nLen];
            int i;
            for(i = 0; i < m_nStackMax; i++){
                p[i] = m_pStack[i];
            }
            for(; i < nLen; i++){
                p[i] = new EXP_DATA();
            }
            m_pStack = p;
            m_nStackMax = nLen;
        }
        return true;
    }

    protected void PushValue(double lfValue)
    {
        if(!CheckStack()){return;}
        m_pStack[m_nStackPtr].m_nType = EDTYPE_VAL;
        m_pStack[m_nStackPtr++].m_Data.m_Value = lfValue;
    }

    protected double PopValue()
    {
        // An empty stack gives 0 without an error. A slot of another type is still removed, but
        // gives 0 and clears m_bOk.
        double lfValue = 0;

        if(m_pStack == null || m_nStackPtr <= 0){ return 0; }

        m_nStackPtr--;
        if(m_pStack[m_nStackPtr].m_nType != EDTYPE_VAL){
            m_bOk = false;
        }else{
            lfValue = m_pStack[m_nStackPtr].m_Data.m_Value;
        }
        return lfValue;
    }

    protected void PushInt(int lValue)
    {
        // Integers such as counts and bases share the value slots; PopInt truncates toward zero.
        PushValue(lValue);
    }

    protected int PopInt()
    {
        return (int)PopValue();
    }


    protected int GetTypeStackAt(int nAt)
    {
        // Bounds are checked against capacity, not against the stack pointer.
        if(m_pStack == null || nAt < 0 || nAt >= m_nStackMax){
            return EDTYPE_ERR;
        }else{
            return m_pStack[nAt].m_nType;
        }
    }

    protected int GetTypeStackTop()
    {
        return GetTypeStackAt(m_nStackPtr - 1);
    }

    protected void SetValueStackAt(int nAt, double fValue)
    {
        // Writes outside the stack are ignored.
        if(m_pStack == null || nAt < 0 || nAt >= m_nStackMax){
        }else{
            m_pStack[nAt].m_nType = EDTYPE_VAL;
            m_pStack[nAt].m_Data.m_Value = fValue;
        }
    }

    protected double GetValueStackAt(int nAt)
    {
        double fRet = 0;

        if(m_pStack == null || nAt < 0 || nAt >= m_nStackMax){
        }else{
            if(m_pStack[nAt].m_nType != EDTYPE_VAL){
                m_bOk = false;
            }else{
                fRet = m_pStack[nAt].m_Data.m_Value;
            }
        }
        return fRet;
    }

    protected int GetIntStackAt(int nAt)
    {
        int nRet = 0;

        if(m_pStack == null || nAt < 0 || nAt >= m_nStackMax){
        }else{
            if(m_pStack[nAt].m_nType != EDTYPE_VAL){
                m_bOk = false;
            }else{
                nRet = (int)m_pStack[nAt].m_Data.m_Value;
            }
        }
        return nRet;
    }


    protected void SetArg(int nAt, double fValue)
    {
        // Offsets are counted from the frame base: %[0] is the count/result slot and %[1] the
        // first argument. Outside a call m_nBasePtr is 0, so % reaches the bottom of the stack.
        SetValueStackAt(m_nBasePtr + nAt, fValue);
    }

    protected double GetArg(int nAt)
    {
        return GetValueStackAt(m_nBasePtr + nAt);
    }

    protected void PushAddr(int lValue)
    {
        if(!CheckStack()){return;}
        m_pStack[m_nStackPtr].m_nType = EDTYPE_ADDR;
        m_pStack[m_nStackPtr++].m_Data.m_Pos = lValue;
    }

    protected int PopAddr()
    {
        // An empty stack or a non-address slot gives -1, which as a return position ends the step
        // loop.
        int lValue = -1;

        if(m_pStack == null || m_nStackPtr <= 0){ return -1; }

        m_nStackPtr--;
        if(m_pStack[m_nStackPtr].m_nType != EDTYPE_ADDR){
            m_bOk = false;
        }else{
            lValue = m_pStack[m_nStackPtr].m_Data.m_Pos;
        }
        return lValue;
    }

    protected void PushStrID(int nID)
    {
        if(!CheckStack()){return;}
        m_pStack[m_nStackPtr].m_nType = EDTYPE_STR;
        m_pStack[m_nStackPtr++].m_Data.m_nID = nID;
    }

    protected int PopStrID()
    {
        // An empty stack gives index 0; a non-string slot also gives 0 and clears m_bOk.
        int n = 0;

        if(m_pStack == null || m_nStackPtr <= 0){ return 0; }

        m_nStackPtr--;
        if(m_pStack[m_nStackPtr].m_nType != EDTYPE_STR){
            m_bOk = false;
        }else{
            n = m_pStack[m_nStackPtr].m_Data.m_nID;
        }
        return n;
    }

    public void SetVar(int nID, double fValue)
    {
        // Only IDs 0-199 are stored; other IDs are ignored.
        if(nID >= 0 && nID < 200){
            m_Var[nID] = fValue;
        }
    }

    public double GetVar(int nID)
    {
        // IDs outside 0-199 read as 0, except -1, which reads as 100.
        if(nID >= 0 && nID < 200){ return m_Var[nID]; }
        if(nID == -1){ return 100.0; }

        return 0;
    }

    public void SetVarUser(int nID, double fValue)
    {
        // The i-th named variable in GetVarTable order, so SetVarUser(0, x) sets the first name
        // registered.
        SetVar(nID + EXP_MAX_VAR, fValue);
    }

    public double GetVarUser(int nID)
    {
        return GetVar(nID + EXP_MAX_VAR);
    }

    public ArrayList<String> GetVarTable()
    {
        // The live list; index i corresponds to ID EXP_MAX_VAR + i.
        return m_VarTable;
    }

    public double GetAns()
    {
        return m_Ans;
    }

    public EXP_DATA[] GetStackRegs(int[] pnPtr)
    {
        // pnPtr[0] receives the number of used slots. The returned array is the live field, and a
        // later growth in CheckStack replaces that field, leaving this array stale.
        pnPtr[0] = m_nStackPtr;
        return m_pStack;
    }

    public void AddBreakPoint(int posBP)
    {
        // Breakpoints are opcode indexes in m_OpList; duplicates are not added.
        if(!m_BPList.contains(posBP)){
            m_BPList.add(posBP);
        }
    }

    public void RemoveBreakPoint(int posBP)
    {
        // indexOf boxes posBP and searches by value, and remove(i) then deletes by position, which
        // sidesteps the overload clash between remove(Object) and remove(int).
        int i = m_BPList.indexOf(posBP);
        if(i != -1){
            m_BPList.remove(i);
        }
    }

    public void ClearBreakPoint()
    {
        m_BPList.clear();
    }

    public boolean IsBreakPoint(int posBP)
    {
        return m_BPList.contains(posBP);
    }

    protected void NextLine()
    {
        // Skips the rest of a // comment line and counts its newline.
        while(m_pSrcBuff[m_pToken] != '\0' && m_pSrcBuff[m_pToken] != '\n'){ m_pToken++; }
        if(m_pSrcBuff[m_pToken] == '\n'){
            m_pToken++;
            m_nLineNo++;
        }
    }

    protected void SkipSp()
    {
        // Counts newlines so that m_nLineNo follows the cursor.
        while(Character.isWhitespace(m_pSrcBuff[m_pToken])){
            if(m_pSrcBuff[m_pToken] == '\n'){ m_nLineNo++; }
            m_pToken++;
        }
    }

    /**
     * Reads one token starting at m_pToken and leaves m_pPrevToken at its first character. Returns
     * a TOKEN_ kind, a comparison code, or the character code itself for any other single
     * character ('(' returns 40). Words are upper-cased into m_szToken. Numbers, hex values,
     * character constants and strings also set m_TokenValue; for strings it is the new m_StrArray
     * index. m_szToken is '\0'-terminated.
     */
    protected int GetToken()
    {
        int nToken = 0;
        int pszToken = 0;
        StringBuilder szStr = new StringBuilder();
        int nTokenValue;
        char c;

        SkipSp();

        m_pPrevToken = m_pToken;

        if(m_pSrcBuff[m_pToken] == '\0' || m_pSrcBuff[m_pToken] == '\032'){
            nToken = TOKEN_EOD;
            m_szToken[pszToken++] = '\0';
        }else if(m_pSrcBuff[m_pToken] == END_OF_EQ){
            nToken = TOKEN_EOL;
            m_szToken[pszToken++] = m_pSrcBuff[m_pToken++];
        }else if(m_pSrcBuff[m_pToken] == '\n'){
            nToken = 0;
            m_nLineNo++;
        }else if(Character.isDigit(m_pSrcBuff[m_pToken]) || (m_pSrcBuff[m_pToken] == '.' && Character.isDigit(m_pSrcBuff[m_pToken + 1]))){
            int[] pszStop = new int[1];
            pszStop[0] = -1;
            m_TokenValue = strtod(m_pSrcBuff, m_pToken, pszStop);
            m_pToken = pszStop[0];
            nToken = TOKEN_CONST;
        }else if(Character.isLetter(m_pSrcBuff[m_pToken])){
            int i = 0;
            // The whole word is consumed even past 39 characters; the rest is simply not stored.
            while(Character.isLetterOrDigit(m_pSrcBuff[m_pToken])){
                if(i < EXP_TOKEN_MAX_WORD - 1){
                    m_szToken[pszToken++] = Character.toUpperCase(m_pSrcBuff[m_pToken]);
                }
                m_pToken++;
                i++;
            }
            nToken = TOKEN_WORD;
        }else{
            c = m_pSrcBuff[m_pToken++];
            // '$' followed by a hex digit, so $1F is 31. Accumulation is in an int, so values past
            // the int range wrap, e.g. $FFFFFFFF is -1.
            if(c == '$' && isxdigit(m_pSrcBuff[m_pToken])){
                nTokenValue = 0;
                int i = 0;
                while(isxdigit(m_pSrcBuff[m_pToken])){
                    c = Character.toUpperCase(m_pSrcBuff[m_pToken]);
                    nTokenValue *= 16;
                    if(c < 'A'){
                        nTokenValue += c - '0';
                    }else{
                        nTokenValue += c - 'A' + 10;
                    }
                    if(i < EXP_TOKEN_MAX_WORD - 1){
                        m_szToken[pszToken++] = c;
                    }
                    m_pToken++;
                    i++;
                }
                m_TokenValue = nTokenValue;
                nToken = TOKEN_CONST;
            }else if(c == '\''){
                // character constant: packs the quoted characters into one value, '' is a literal quote
                while(m_pSrcBuff[m_pToken] != '\0' && m_pSrcBuff[m_pToken] != '\r' && m_pSrcBuff[m_pToken] != '\n'){
                    if(m_pSrcBuff[m_pToken] == '\''){
                        m_pToken++;
                        if(m_pSrcBuff[m_pToken] == '\''){
                            if(pszToken < EXP_TOKEN_MAX_WORD - 1){
                                m_szToken[pszToken++] = m_pSrcBuff[m_pToken];
                            }
                            m_pToken++;
                        }else{
                            break;
                        }
                    }else{
                        if(pszToken < EXP_TOKEN_MAX_WORD - 1){
                            m_szToken[pszToken++] = m_pSrcBuff[m_pToken];
                        }
                        m_pToken++;
                    }
                }
                m_szToken[pszToken] = '\0';
                nTokenValue = 0;
                // For example, 'AB' is 65*256+66 = 16706; more than four characters overflow the
                // int.
                for(pszToken = 0; m_szToken[pszToken] != '\0'; pszToken++){
                    nTokenValue *= 256;
                    nTokenValue += m_szToken[pszToken] & 0xff;
                }
                m_TokenValue = nTokenValue;
                nToken = TOKEN_CONST;
            }else if(c == '\"'){
                m_szToken[pszToken++] = c;
                while(m_pSrcBuff[m_pToken] != '\0' && m_pSrcBuff[m_pToken] != '\r' && m_pSrcBuff[m_pToken] != '\n'){
                    if(m_pSrcBuff[m_pToken] == '\"'){
                        m_pToken++;
                        if(m_pSrcBuff[m_pToken] == '\"'){
                            szStr.append(m_pSrcBuff[m_pToken++]);
                        }else{
                            break;
                        }
                    }else{
                        szStr.append(m_pSrcBuff[m_pToken++]);
                    }
                }
                nTokenValue = m_StrArray.size();
                m_TokenValue = nTokenValue;
                m_StrArray.add(szStr.toString());
                nToken = TOKEN_STR;
            }else if(c == '=' && m_pSrcBuff[m_pToken] == '='){
                m_szToken[pszToken++] = c;
                m_szToken[pszToken++] = m_pSrcBuff[m_pToken++];
                nToken = TOKEN_EQ;
            }else if(c == '!' && m_pSrcBuff[m_pToken] == '='){
                m_szToken[pszToken++] = c;
                m_szToken[pszToken++] = m_pSrcBuff[m_pToken++];
                nToken = TOKEN_NE;
            }else if(c == '<' && m_pSrcBuff[m_pToken] == '='){
                m_szToken[pszToken++] = c;
                m_szToken[pszToken++] = m_pSrcBuff[m_pToken++];
                nToken = TOKEN_LE;
            }else if(c == '>' && m_pSrcBuff[m_pToken] == '='){
                m_szToken[pszToken++] = c;
                m_szToken[pszToken++] = m_pSrcBuff[m_pToken++];
                nToken = TOKEN_GE;
            }else if(c == TOKEN_ARY_CHR){
                m_szToken[pszToken++] = c;
                nToken = TOKEN_ARY;
            }else if(c == TOKEN_ARG_CHR){
                m_szToken[pszToken++] = c;
                nToken = TOKEN_ARG;
            }else if(c == TOKEN_ADRS_CHR){
                m_szToken[pszToken++] = c;
                nToken = TOKEN_ADRS;
            }else if(c == '/' && m_pSrcBuff[m_pToken] == '/'){
                NextLine();
                return GetToken();
            }else{
                m_szToken[pszToken++] = c;
                nToken = c;
            }
        }

        m_szToken[pszToken++] = '\0';
        return nToken;
    }

    /**
     * Text up to the first '\0', or the whole array if there is none.
     */
    protected String CharBuffToString(char[] pszBuff)
    {
        int i = 0;
        for(; i < pszBuff.length; i++){
            if(pszBuff[i] == '\0'){ break; }
        }
        return String.valueOf(pszBuff, 0, i);
    }

    /**
     * Exact match on the upper-cased name. Returns the FUNC_ ID and sets pnArg[0] to its argument
     * count, or returns FUNC_NULL and leaves pnArg untouched.
     */
    protected int SearchFunc(char[] pszBuff, int[] pnArg)
    {
        String szBuff;
        szBuff = CharBuffToString(pszBuff);

        int nID;
        for(int i = 0; i < s_FuncTable.length; i++){
            if(szBuff.equals(s_FuncTable[i].pszName)){
                pnArg[0] = s_FuncTable[i].nArg;
                nID = s_FuncTable[i].nID;
                return nID;
            }
        }
        return FUNC_NULL;
    }

    /**
     * Maps a FUNC_ ID to its table row, or -1 if it is absent.
     */
    protected int SearchFunc(int nID)
    {
        for(int i = 0; i < s_FuncTable.length; i++){
            if(s_FuncTable[i].nID == nID){
                return i;
            }
        }
        return -1;
    }

    /**
     * A user function is named by its first character only, so FOO(...) and F(...) both call
     * function F (index 5).
     */
    protected int SearchUsrFn(char[] pszBuff)
    {
        return pszBuff[0] - 'A';
    }

    /**
     * Returns a PROC_ ID. pnID[0] gets the row index for plain names, or the letter or digit after
     * the prefix for '*' and '#' names. Only the character right after the prefix is read: DEFF
     * gives 5, and DEFAB also matches, as A.
     */
    protected int SearchProc(char[] pszBuff, int[] pnID)
    {
        String szBuff;
        szBuff = CharBuffToString(pszBuff);

        int nLen;

        pnID[0] = 0;
        for(int i = 0; i < s_ProcTable.length; i++){
            nLen = s_ProcTable[i].pszName.length();
            if(s_ProcTable[i].pszName.charAt(nLen - 1) == '*'){
                if(szBuff.length() > nLen - 1){
                    String szSub = (String.valueOf(pszBuff, 0, nLen - 1)).concat("*");
                    if(!szSub.equals(s_ProcTable[i].pszName) || !Character.isLetter(pszBuff[nLen - 1])){
                        continue;
                    }
                }else{
                    continue;
                }
                pnID[0] = pszBuff[nLen - 1] - 'A';
                return s_ProcTable[i].nID;
            }else if(s_ProcTable[i].pszName.charAt(nLen - 1) == '#'){
                if(szBuff.length() > nLen - 1){
                    String szSub = (String.valueOf(pszBuff, 0, nLen - 1)).concat("#");
                    if(!szSub.equals(s_ProcTable[i].pszName) || !Character.isDigit(pszBuff[nLen - 1])){
                        continue;
                    }
                }else{
                    continue;
                }
                pnID[0] = pszBuff[nLen - 1] - '0';
                return s_ProcTable[i].nID;
            }else if(szBuff.equals(s_ProcTable[i].pszName)){
                pnID[0] = i;
                return s_ProcTable[i].nID;
            }
        }
        return PROC_NULL;
    }

    /**
     * First registered entry with this name, or -1 if there is none.
     */
    protected int SearchExtUsrFn(char[] pszBuff)
    {
        int nID;

        String szBuff;
        szBuff = CharBuffToString(pszBuff);

        for(int i = 0; i < m_ExtUserList.size(); i++){
            if(szBuff.equals(m_ExtUserList.get(i).pszName)){
                nID = i;
                return nID;
            }
        }
        return -1;
    }

    /**
     * One-letter names map to 0-25. Longer names are cut to four characters, so COUNT and COUNTER
     * share the variable COUN. An unknown name is registered on the spot, even from a parse
     * attempt that is later rewound; -1 means the table is full.
     */
    protected int SearchVarName(char[] pszBuff)
    {
        String szBuff = CharBuffToString(pszBuff);
        if(szBuff.length() == 1){
            return pszBuff[0] - 'A';
        }
        if(szBuff.length() > EXP_MAX_VAR_LEN){
            szBuff = szBuff.substring(0, EXP_MAX_VAR_LEN);
        }
        int nLen = szBuff.length();

        String szName;
        for(int i = 0; i < m_VarTable.size(); i++){
            szName = m_VarTable.get(i);
            if(szName.length() == nLen && szName.equals(szBuff)){
                return i + EXP_MAX_VAR;
            }
        }
        return SetVarName(szBuff);
    }

    /**
     * Returns the new ID, EXP_MAX_VAR plus the table index, so the first name gets 100.
     */
    protected int SetVarName(String szName)
    {
        int nIndex = m_VarTable.size();

        if(nIndex >= EXP_MAX_VAR){ return -1; }
        m_VarTable.add(szName);
        return nIndex + EXP_MAX_VAR;
    }

    /**
     * Parses something that can be assigned to: a variable name, @[expr] or %[expr]. On success it
     * appends the code and reads the next token. PI and a word followed by '(' are rejected, since
     * they are a constant and a call. The '[' must directly follow @ or %, because no spaces are
     * skipped there.
     */
    protected boolean VarArray(CodeList pList)
    {
        int nID = m_nTokenID;

        switch(nID){
            case TOKEN_WORD:
            {
                if(m_szToken[0] == 'P' && m_szToken[1] == 'I' && m_szToken[2] == '\0'){
                    return false;
                }
                SkipSp();
                if(m_pSrcBuff[m_pToken] == '('){
                    return false;
                }

                nID = SearchVarName(m_szToken);
                if(nID >= 0){
                    PushID(pList, nID | TOKEN_VAR, 0);
                }else{
                    return false;
                }
                break;
            }

            case TOKEN_ARY:
            case TOKEN_ARG:
                if(m_pSrcBuff[m_pToken] == '['){
                    m_pToken++;
                    m_nTokenID = GetToken();
                    // The index expression is emitted before the ARY or ARG opcode, which pops it.
                    if(AssignExp(pList) && m_nTokenID == ']'){
                        PushID(pList, nID, 0);
                    }else{
                        return false;
                    }
                }else{
                    return false;
                }
                break;

            default:
                return false;
        }

        m_nTokenID = GetToken();
        return true;
    }

    /**
     * Parses a primary: a parenthesised sequence, a constant, a string, PI, a call or a variable;
     * @ and % go to VarArray. A name followed by '(' is tried as a built-in function, a procedure,
     * an external function and finally a user function, in that order, so a built-in name hides an
     * external one of the same name.
     */
    protected boolean Factor(CodeList pList)
    {
        int nID;
        int[] nArg={-1};

        switch(m_nTokenID){
            case '(':
                m_nTokenID = GetToken();
                // Inside parentheses, ',' and ';' both separate statements. An EOL is emitted
                // between them, so only the last value remains: (A=1,A+1) yields 2.
                do{
                    if(!Expressions(pList)){
                        return false;
                    }
                    if(m_nTokenID == ')'){ break; }
                    if(m_nTokenID != ','){
                        return false;
                    }

                    PushID(pList, TOKEN_EOL, 0);
                    m_nTokenID = GetToken();
                }while(m_nTokenID != ')');
                break;

            case TOKEN_CONST:
            case TOKEN_STR:
                PushID(pList, m_nTokenID, m_TokenValue);
                break;
            case TOKEN_WORD:
            {
                if(m_szToken[0] == 'P' && m_szToken[1] == 'I' && m_szToken[2] == '\0'){
                    PushID(pList, TOKEN_CONST, PI);
                }else{
                    SkipSp();
                    if(m_pSrcBuff[m_pToken] == '('){
                        nID = SearchFunc(m_szToken, nArg);
                        if(nID != FUNC_NULL){
                            m_pToken++;

                            int i;
                            // The loop exits through ')' with i at the last index only when
                            // exactly nArg[0] arguments were given. MAX(1,2,3) ends the loop at i
                            // 2, and MAX(1) breaks at i 0, so both fail the check below.
                            for(i = 0; i < nArg[0]; i++){
                                m_nTokenID = GetToken();
                                if(!AssignExp(pList)){
                                    return false;
                                }
                                if(m_nTokenID == ')'){ break; }
                                if(m_nTokenID != ','){
                                    return false;
                                }
                            }
                            if(i != nArg[0] - 1){
                                return false;
                            }

                            // Folding: PopID takes the last argument first, the second loop pushes
                            // the arguments back first to last so EvalFunc sees the runtime order,
                            // and the result replaces them as one constant. RAND is left unfolded
                            // so each run draws a new number.
                            if(m_bOptConst && IsTopConst(pList, nArg[0])){
                                if(nID != FUNC_RAND){
                                    double[] lpfParam = new double[nArg[0]];
                                    i = 0;
                                    double[] val = new double[1];
                                    val[0] = 0;
                                    while(i < nArg[0]){
                                        PopID(pList, val);
                                        lpfParam[i++] = val[0];
                                    }
                                    for(i = nArg[0] - 1; i >= 0; i--){
                                        PushValue(lpfParam[i]);
                                    }
                                    EvalFunc(nID);
                                    PushID(pList, TOKEN_CONST, PopValue());
                                    break;
                                }
                            }
                            PushID(pList, nID | TOKEN_FUNC, 0);
                            break;
                        }
                        nID = SearchProc(m_szToken, nArg);
                        if(nID != PROC_NULL){
                            m_pToken++;
                            if(!ProcStatement(pList, nID, nArg[0])){return false;}
                            break;
                        }
                        nID = SearchExtUsrFn(m_szToken);
                        if(nID >= 0){
                            // External and user calls share one layout: a 0 placeholder for the
                            // result, the arguments, their count, then the call opcode. Empty
                            // parentheses give zero arguments.
                            m_pToken++;
                            PushID(pList, TOKEN_CONST, 0);

                            nArg[0] = 0;
                            m_nTokenID = GetToken();
                            if(m_nTokenID != ')'){
                                do{
                                    if(!AssignExp(pList)){
                                        return false;
                                    }
                                    nArg[0]++;
                                    if(m_nTokenID == ')'){ break; }
                                    if(m_nTokenID != ','){
                                        return false;
                                    }
                                    m_nTokenID = GetToken();
                                }while(true);
                            }

                            PushID(pList, TOKEN_CONST, nArg[0]);
                            PushID(pList, nID | TOKEN_EXTUSR, 0);
                            break;
                        }

                        nID = SearchUsrFn(m_szToken);
                        if(nID >= 0){
                            m_pToken++;
                            PushID(pList, TOKEN_CONST, 0);

                            nArg[0] = 0;
                            m_nTokenID = GetToken();
                            if(m_nTokenID != ')'){
                                do{
                                    if(!AssignExp(pList)){
                                        return false;
                                    }
                                    nArg[0]++;
                                    if(m_nTokenID == ')'){ break; }
                                    if(m_nTokenID != ','){
                                        return false;
                                    }
                                    m_nTokenID = GetToken();
                                }while(true);
                            }

                            PushID(pList, TOKEN_CONST, nArg[0]);
                            PushID(pList, nID | TOKEN_USRFN, 0);
                            break;
                        }
                        return false;
                    }
                    nID = SearchVarName(m_szToken);
                    if(nID >= 0){
                        PushID(pList, nID | TOKEN_VAR, 0);
                    }else{
                        return false;
                    }
                }
                break;
            }

            default:
                return VarArray(pList);

        }

        m_nTokenID = GetToken();
        return true;
    }

    /**
     * &name compiles to TOKEN_ADRS with the variable's ID. If anything else follows '&', the lexer
     * is rewound to the '&' and the parse fails. Tokens other than '&' go straight to Factor.
     */
    protected boolean AddressFactor(CodeList pList)
    {
        SAVED_TOKEN_DATA info = new SAVED_TOKEN_DATA();
        boolean bRet = true;
        int nID;

        if(m_nTokenID != TOKEN_ADRS){
            return Factor(pList);
        }
        SaveToken(info);
        m_nTokenID = GetToken();
        if(m_nTokenID == TOKEN_WORD){
            if(m_szToken[0] == 'P' && m_szToken[1] == 'I' && m_szToken[2] == '\0'){
                bRet = false;
            }else{
                SkipSp();
                if(m_pSrcBuff[m_pToken] == '('){
                    bRet = false;
                }else{
                    nID = SearchVarName(m_szToken);

                    if(nID >= 0){
                        PushID(pList, nID | TOKEN_ADRS, 0);
                    }else{
                        bRet = false;
                    }
                }
            }
        }else{
            bRet = false;
        }

        if(bRet){
            m_nTokenID = GetToken();
        }else{
            ResumeToken(info);
        }

        return bRet;
    }

    /**
     * '^' groups to the left and its right operand is a Factor, so 2^3^2 is 64. -2^2 is -4,
     * because unary minus is applied at a higher level.
     */
    protected boolean PowFactor(CodeList pList)
    {
        double[] p = new double[1];
        double[] q = new double[1];
        p[0] = 0;
        q[0] = 0;
        int nID;
        if(AddressFactor(pList)){
            while(true){
                nID = m_nTokenID;
                switch(nID){
                    case '^':
                        m_nTokenID = GetToken();
                        if(!Factor(pList)){return false;}
                        // The fold pushes the left operand (q) before the right (p), as at run
                        // time.
                        if(m_bOptConst && IsTopConst(pList, 2)){
                            PopID(pList, p);
                            PopID(pList, q);
                            PushValue(q[0]);
                            PushValue(p[0]);
                            EvalOperator(nID);
                            PushID(pList, TOKEN_CONST, PopValue());
                        }else{
                            PushID(pList, nID, 0);
                        }
                        break;
                    default:
                        return true;
                }
            }
        }else{
            return false;
        }
    }

    /**
     * '*' and '/' group to the left, so 8/4/2 is 1.
     */
    protected boolean Term(CodeList pList)
    {
        double[] p = new double[1];
        double[] q = new double[1];
        p[0] = 0;
        q[0] = 0;
        int nID;
        if(PowFactor(pList)){
            while(true){
                nID = m_nTokenID;
                switch(nID){
                    case '*':
                    case '/':
                        m_nTokenID = GetToken();
                        if(!PowFactor(pList)){ return false; }
                        // Folding pops the right operand into p and the left into q, then pushes q
                        // before p so EvalOperator sees them in source order; 2*3 becomes the
                        // single constant 6.
                        if(m_bOptConst && IsTopConst(pList, 2)){
                            PopID(pList, p);
                            PopID(pList, q);
                            PushValue(q[0]);
                            PushValue(p[0]);
                            EvalOperator(nID);
                            PushID(pList, TOKEN_CONST, PopValue());
                        }else{
                            PushID(pList, nID, 0);
                        }
                        break;
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * A leading '-' negates only the first term, so -A+B is (-A)+B; a leading '+' is dropped.
     */
    protected boolean ArithmeticalExp(CodeList pList)
    {
        double[] p = new double[1];
        double[] q = new double[1];
        p[0] = 0;
        q[0] = 0;
        int nID;
        if(m_nTokenID == '-'){
            // unary minus is encoded as '_'
            nID = '_';
            m_nTokenID = GetToken();
            if(!Term(pList)){
                return false;
            }
            if(m_bOptConst && IsTopConst(pList, 1)){
                PopID(pList, p);
                PushValue(p[0]);
                EvalOperator(nID);
                PushID(pList, TOKEN_CONST, PopValue());
            }else{
                PushID(pList, nID, 0);
            }
        }else{
            if(m_nTokenID == '+'){
                m_nTokenID = GetToken();
            }
            if(!Term(pList)){ return false; }
        }

        while(true){
            nID = m_nTokenID;
            switch(nID){
                case '+':
                case '-':
                    m_nTokenID = GetToken();
                    if(!Term(pList)){ return false; }
                    if(m_bOptConst && IsTopConst(pList, 2)){
                        PopID(pList, p);
                        PopID(pList, q);
                        PushValue(q[0]);
                        PushValue(p[0]);
                        EvalOperator(nID);
                        PushID(pList, TOKEN_CONST, PopValue());
                    }else{
                        PushID(pList, nID, 0);
                    }
                    break;
                default:
                    return true;
            }
        }
    }

    /**
     * Comparisons chain to the left and yield 1 or 0, so 3>2>1 is 1>1, which is 0.
     */
    protected boolean RelationalExp(CodeList pList)
    {
        double[] p = new double[1];
        double[] q = new double[1];
        p[0] = 0;
        q[0] = 0;
        int nID;

        if(ArithmeticalExp(pList)){
            while(true){
                nID = m_nTokenID;
                switch(nID){
                    case TOKEN_EQ:
                    case TOKEN_NE:
                    case TOKEN_LE:
                    case TOKEN_GE:
                    case '>':
                    case '<':
                        m_nTokenID = GetToken();
                        if(!ArithmeticalExp(pList)){ return false; }
                        if(m_bOptConst && IsTopConst(pList, 2)){
                            PopID(pList, p);
                            PopID(pList, q);
                            PushValue(q[0]);
                            PushValue(p[0]);
                            EvalOperator(nID);
                            PushID(pList, TOKEN_CONST, PopValue());
                        }else{
                            PushID(pList, nID, 0);
                        }
                        break;
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Emits the condition, IF, the then-part, GOTO, then the else-part. For "A?1:2" the ops are 0
     * VAR A, 1 IF, 2 CONST 1, 3 GOTO, 4 CONST 2; IF is recorded at 3 and GOTO at 4, which Pass2
     * turns into 4 and 5. Both parts are AssignExp, so a ?: in the else part nests to the right.
     */
    protected boolean ConditionalExp(CodeList pList)
    {
        int nPosIf, nPosGoto, nPos;

        if(RelationalExp(pList)){
            if(m_nTokenID != '?'){
                return true;
            }else{
                nPosIf = PushID(pList, TOKEN_IF, 0);
                m_nTokenID = GetToken();
                if(AssignExp(pList) && m_nTokenID == ':'){
                    nPosGoto = PushID(pList, TOKEN_GOTO, 0);
                    m_nTokenID = GetToken();
                    if(AssignExp(pList)){
                        nPos = pList.size() - 1;
                        SetJumpAdr(pList, nPosGoto, nPos);
                        SetJumpAdr(pList, nPosIf, nPosGoto);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries an assignment target first, into a scratch list, because its index code has to run
     * after the value. If '=' follows, the right side is parsed recursively straight into pList
     * (A=B=1 assigns right to left). Then come the target's index code without its last opcode,
     * and the store opcode, so "@[I+1]=5" gives CONST 5, VAR I, CONST 1, +, ASGNARY. Otherwise the
     * lexer is rewound and the input is parsed as a conditional expression.
     */
    protected boolean AssignExp(CodeList pList)
    {
        CodeList OpList = new CodeList();
        SAVED_TOKEN_DATA info = new SAVED_TOKEN_DATA();
        EXP_CODE ldata;

        SaveToken(info);
        if(VarArray(OpList) && m_nTokenID == '='){
            m_nTokenID = GetToken();
            if(AssignExp(pList)){
                ldata = OpList.remove(OpList.size() - 1);
                for(EXP_CODE c : OpList){
                    // jump targets recorded in the scratch list move with its code
                    if((c.m_nID & TOKEN_MASK) == TOKEN_IF || (c.m_nID & TOKEN_MASK) == TOKEN_GOTO){
                        c.m_Data.m_Pos += pList.size();
                    }
                }
                pList.addAll(OpList);

                int nID = ldata.m_nID & ~TOKEN_MASK;
                switch(ldata.m_nID & TOKEN_MASK){
                    case TOKEN_VAR:
                        PushID(pList, nID | TOKEN_ASGN, 0);
                        break;
                    case TOKEN_ARY:
                        PushID(pList, TOKEN_ASGNARY, 0);
                        break;
                    case TOKEN_ARG:
                        PushID(pList, TOKEN_ASGNARG, 0);
                        break;

                    default:
                        return false;
                }
            }else{
                return false;
            }
        }else{
            ResumeToken(info);
            if(!ConditionalExp(pList)){
                return false;
            }
        }
        return true;
    }

    /**
     * Copies only lexer state; ResumeToken does not undo opcodes, strings or variable names added
     * since.
     */
    protected void SaveToken(SAVED_TOKEN_DATA p)
    {
        p.pToken = m_pToken;
        p.pPrevToken = m_pPrevToken;

        p.nTokenID = m_nTokenID;
        p.TokenValue = m_TokenValue;
        System.arraycopy(m_szToken, 0, p.szToken, 0, EXP_TOKEN_MAX_WORD);
        p.nLineNo = m_nLineNo;
    }

    protected void ResumeToken(SAVED_TOKEN_DATA p)
    {
        m_pToken = p.pToken;
        m_pPrevToken = p.pPrevToken;

        m_nTokenID = p.nTokenID;
        m_TokenValue = p.TokenValue;
        System.arraycopy(p.szToken, 0, m_szToken, 0, EXP_TOKEN_MAX_WORD);
        m_nLineNo = p.nLineNo;
    }

    /**
     * Parses ';'-separated statements and emits a TOKEN_EOL after each one. Reaching end of data
     * right after a statement fails, so at top level every statement needs its ';', while empty
     * statements are skipped. A ';' right before a closing ')' therefore fails too, because the
     * parser then expects another statement.
     */
    public boolean Expressions(CodeList pList)
    {
        do{
            while(m_nTokenID == TOKEN_EOL){
                m_nTokenID = GetToken();
            }

            if(m_nTokenID == TOKEN_EOD){
                return true;
            }
            if(!AssignExp(pList)){
                return false;
            }
            if(m_nTokenID == TOKEN_EOD){
                return false;
            }
            if(m_nTokenID == TOKEN_EOL){
                PushID(pList, TOKEN_EOL, 0);
                m_nTokenID = GetToken();
            }else{
                // any other token ends the sequence for the caller to check
                return true;
            }
        }while(true);

    }

    /**
     * nArg is the value SearchProc placed in pnID[0]: a row index for PRINT, a letter index for
     * DEF.
     */
    protected boolean ProcStatement(CodeList pList, int nID, int nArg)
    {
        boolean bRet = false;

        switch(nID){
            case PROC_PRINT:
                bRet = ProcPrint(pList, nArg);
                break;
            case PROC_WHILE:
                bRet = ProcWhile(pList, nArg);
                break;
            case PROC_FOR:
                bRet = ProcFor(pList, nArg);
                break;
            case PROC_DOUNTIL:
                bRet = ProcDoUntil(pList, nArg);
                break;
            case PROC_DEF:
                bRet = ProcDefFn(pList, nArg);
                break;

            default:
                bRet = false;
                break;
        }
        return bRet;
    }

    /**
     * WHILE(cond, body) compiles to cond, IF, body, EOL, GOTO, PUSHANS. The GOTO is recorded at
     * the op before cond, which Pass2 turns into cond's first op. IF exits to PUSHANS, so the
     * loop's value is the last answer: that of the final body run or, if the body never ran,
     * whatever m_Ans held.
     */
    protected boolean ProcWhile(CodeList pList, int nID)
    {
        int posStart = pList.size() - 1;

        m_nTokenID = GetToken();
        if(Expressions(pList) && m_nTokenID == ','){
            int posIf = PushID(pList, TOKEN_IF, 0);
            m_nTokenID = GetToken();
            if(Expressions(pList) && m_nTokenID == ')'){
                PushID(pList, TOKEN_EOL, 0);
                int posGoto = PushID(pList, TOKEN_GOTO, 0);
                PushID(pList, TOKEN_PUSHANS, 0);
                SetJumpAdr(pList, posGoto, posStart);
                SetJumpAdr(pList, posIf, posGoto);
                return true;
            }
        }
        return false;
    }

    /**
     * FOR(init, cond, body): init and an EOL run once, and the GOTO returns to the op after that
     * EOL, which starts cond. The third part is the repeated body, so any step is written there,
     * as in FOR(I=0, I<3, S=S+I; I=I+1).
     */
    protected boolean ProcFor(CodeList pList, int nID)
    {
        int posStart, posIf, posGoto;
        m_nTokenID = GetToken();
        if(Expressions(pList) && m_nTokenID == ','){
            PushID(pList, TOKEN_EOL, 0);
            posStart = pList.size() - 1;
            m_nTokenID = GetToken();
            if(Expressions(pList) && m_nTokenID == ','){
                posIf = PushID(pList, TOKEN_IF, 0);

                m_nTokenID = GetToken();
                if(Expressions(pList) && m_nTokenID == ')'){
                    PushID(pList, TOKEN_EOL, 0);
                    posGoto = PushID(pList, TOKEN_GOTO, 0);
                    PushID(pList, TOKEN_PUSHANS, 0);

                    SetJumpAdr(pList, posGoto, posStart);
                    SetJumpAdr(pList, posIf, posGoto);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * DOUNTIL(body, cond) runs the body at least once. IF jumps back to the body's first op while
     * cond is zero, so the loop repeats until cond becomes non-zero.
     */
    protected boolean ProcDoUntil(CodeList pList, int nID)
    {
        int posStart, posIf;
        posStart = pList.size() - 1;
        m_nTokenID = GetToken();
        if(Expressions(pList) && m_nTokenID == ','){
            PushID(pList, TOKEN_EOL, 0);
            m_nTokenID = GetToken();
            if(Expressions(pList) && m_nTokenID == ')'){
                posIf = PushID(pList, TOKEN_IF, 0);
                PushID(pList, TOKEN_PUSHANS, 0);
                SetJumpAdr(pList, posIf, posStart);
                return true;
            }
        }
        return false;
    }


    /**
     * DEFx(body) emits DEFFN, body, EOL, RET. During parsing m_posUsrFn holds the DEFFN index, so
     * a second definition of the letter is rejected; Pass2 replaces it with the body's start. The
     * body reads its arguments as %[1], %[2] and so on, and returns a value by assigning %[0],
     * which otherwise returns the argument count.
     */
    protected boolean ProcDefFn(CodeList pList, int nID)
    {
        if(m_posUsrFn[nID] == -1){
            m_posUsrFn[nID] = PushID(pList, nID | TOKEN_DEFFN, 0);
        }else{
            return false;
        }
        m_nTokenID = GetToken();
        if(Expressions(pList) && m_nTokenID == ')'){
            PushID(pList, TOKEN_EOL, 0);
            PushID(pList, nID | TOKEN_RET, 0);
            return true;
        }
        return false;
    }

    /**
     * Arguments are full expressions. A ',' just before ')' means no newline and is stored as a
     * negative count. PRINT() prints only a newline.
     */
    protected boolean ProcPrint(CodeList pList, int nID)
    {
        int n = 0;

        boolean bCRLF = true;

        m_nTokenID = GetToken();
        if(m_nTokenID != ')'){
            do{
                if(!AssignExp(pList)){
                    return false;
                }
                n++;
                if(m_nTokenID == ')'){ break; }
                if(m_nTokenID != ','){
                    return false;
                }
                m_nTokenID = GetToken();
                if(m_nTokenID == ')'){
                    bCRLF = false;
                    break;
                }
            }while(true);
        }
        // a negative count tells EvalPrint to omit the line break
        if(!bCRLF){ n = -n; }
        PushID(pList, TOKEN_CONST, n);
        PushID(pList, nID | TOKEN_PROC, 0);
        return true;
    }

    /**
     * Lookup is by exact upper-case name. BJ and BY take their arguments in the order (n, x).
     */
    public final FUNC_TABLE[] s_FuncTable = {
            new FUNC_TABLE("ABS", FUNC_ABS, 1),
            new FUNC_TABLE("SGN", FUNC_SGN, 1),
            new FUNC_TABLE("MOD", FUNC_MOD, 2),
            new FUNC_TABLE("CEIL", FUNC_CEIL, 1),
            new FUNC_TABLE("FLOOR", FUNC_FLOOR, 1),
            new FUNC_TABLE("FIX", FUNC_FIX, 1),
            new FUNC_TABLE("ROUND", FUNC_ROUND, 1),
            new FUNC_TABLE("FRAC", FUNC_FRAC, 1),
            new FUNC_TABLE("SQRT", FUNC_SQRT, 1),
            new FUNC_TABLE("SQR", FUNC_SQR, 1),
            new FUNC_TABLE("INV", FUNC_INV, 1),
            new FUNC_TABLE("EXP", FUNC_EXP, 1),
            new FUNC_TABLE("LOG", FUNC_LOG, 1),
            new FUNC_TABLE("LOG10", FUNC_LOG10, 1),
            new FUNC_TABLE("MIN", FUNC_MIN, 2),
            new FUNC_TABLE("MAX", FUNC_MAX, 2),
            new FUNC_TABLE("RAND", FUNC_RAND, 1),
            new FUNC_TABLE("SIN", FUNC_SIN, 1),
            new FUNC_TABLE("COS", FUNC_COS, 1),
            new FUNC_TABLE("TAN", FUNC_TAN, 1),
            new FUNC_TABLE("ASIN", FUNC_ASIN, 1),
            new FUNC_TABLE("ACOS", FUNC_ACOS, 1),
            new FUNC_TABLE("ATAN", FUNC_ATAN, 1),
            new FUNC_TABLE("ATAN2", FUNC_ATAN2, 2),
            new FUNC_TABLE("SINH", FUNC_SINH, 1),
            new FUNC_TABLE("COSH", FUNC_COSH, 1),
            new FUNC_TABLE("TANH", FUNC_TANH, 1),
            new FUNC_TABLE("BJ", FUNC_JN, 2),
            new FUNC_TABLE("BY", FUNC_YN, 2),

            new FUNC_TABLE("FACT", FUNC_FACT, 1),
            new FUNC_TABLE("GAMMA", FUNC_GAMMA, 1),
            new FUNC_TABLE("LGAMMA", FUNC_LGAMMA, 1),
            new FUNC_TABLE("IF", FUNC_IF, 3),
    };

    /**
     * DEF* matches DEF followed by the letter that names the function.
     */
    public final PROC_TABLE[] s_ProcTable = {
            new PROC_TABLE("WHILE", PROC_WHILE),
            new PROC_TABLE("FOR", PROC_FOR),
            new PROC_TABLE("DOUNTIL", PROC_DOUNTIL),
             new PROC_TABLE("DEF*", PROC_DEF),
            new PROC_TABLE("PRINT", PROC_PRINT),
    };

    /**
     * Listed by priority, with the lowest number binding tightest, for the output of
     * GetSupportedOpList.
     */
    public final OP_TABLE[] s_OpTable = {
            new OP_TABLE("(", 0),
            new OP_TABLE(")", 0),
            new OP_TABLE("^", 1),
            new OP_TABLE("*", 2),
            new OP_TABLE("/", 2),
            new OP_TABLE("+", 3),
            new OP_TABLE("-", 3),
            new OP_TABLE("==", 4),
            new OP_TABLE("!=", 4),
            new OP_TABLE("<", 4),
            new OP_TABLE(">", 4),
            new OP_TABLE("<=", 4),
            new OP_TABLE(">=", 4),
            new OP_TABLE("?:", 5),
            new OP_TABLE("=", 6),
    };

    /**
     * Status of the last compile or run. Syntax errors, duplicate definitions and runtime type
     * mismatches clear it, and EvalOneStep will not start while it is false.
     */
    protected boolean m_bOk;
    /**
     * The compiled program. Indexes into it serve as jump targets, breakpoints and m_posList
     * values.
     */
    protected CodeList m_OpList = new CodeList();
    /**
     * Source text plus a '\0' sentinel; null until something is compiled.
     */
    protected char[] m_pSrcBuff;
    /**
     * Lexer cursor: the index of the next unread character. m_pPrevToken is the start of the
     * current token.
     */
    protected int m_pToken;
    protected int m_pPrevToken;

    /**
     * Indexes 0-25 are letter variables and 100-199 named variables; the range between is
     * reachable only through @[...].
     */
    protected double[] m_Var = new double[200];
    /**
     * Value of the last statement end (TOKEN_EOL).
     */
    protected double m_Ans;
    protected double m_TokenValue;
    /**
     * Lookahead token. Each parser method expects it loaded on entry and leaves the following one
     * loaded on success.
     */
    protected int m_nTokenID;
    /**
     * Index of the next opcode to run; -1 before a run and after a RET into a host call.
     */
    protected int m_posList;
    protected char[] m_szToken = new char[EXP_TOKEN_MAX_WORD];

    /**
     * Entry opcode index for each letter, or -1 if the letter has no function.
     */
    protected int[] m_posUsrFn = new int[EXP_MAX_USRFN];
    protected ArrayList<Integer> m_BPList = new ArrayList<>();

    /**
     * String literals, indexed by TOKEN_STR values and by string stack slots.
     */
    protected ArrayList<String> m_StrArray = new ArrayList<>();

    protected ArrayList<EXT_TABLE> m_ExtUserList = new ArrayList<>();

    /**
     * 0-based line of the lexer cursor.
     */
    protected int m_nLineNo;

    protected ArrayList<String> m_VarTable = new ArrayList<>();

    protected boolean m_bOptConst = false;

    protected EXP_DATA[] m_pStack = null;
    protected int m_nStackMax;
    /**
     * m_nStackPtr is the next free slot; m_nBasePtr is the current frame's %[0] slot.
     */
    protected int m_nStackPtr;
    protected int m_nBasePtr;

    protected OnUserProcInterface m_pPrintFunc = null;

    protected String m_szFmt = new String();
    protected int m_nFmtWidth = 0;
    protected double m_FmtMin = 1e-05, m_FmtMax = 100000.0;

}
