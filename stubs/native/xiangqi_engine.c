/*
 * Stand-in for the Xiangqi engine the app runs as a process (libxiangqi_engine.so, a Pikafish-like
 * UCI engine; XiangqiEngine / BackgroundTask3). It speaks the UCI lines the app sends: uci ->
 * uciok, setoption (MultiPV is used, the rest accepted), isready -> readyok, ucinewgame,
 * position startpos|fen ... [moves ...], go [movetime N] [depth D] -> info lines per MultiPV line
 * and bestmove, quit; and the app's own "jalnevia-rule" query, answered "jalnevia-rule
 * none|draw|red|black" (red/black: that side has won, because the side to move has no legal move;
 * draw: neither side has a piece left that can attack). Moves are legal Xiangqi moves found by a
 * small alpha-beta search on material, in the app's notation: files a-i, ranks 0-9, red at rank 0.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FILES 9
#define RANKS 10
#define MAX_MOVES 256
#define INF 1000000
#define MATE 100000

/* board[rank][file]: uppercase red, lowercase black, '.' empty. */
static char board[RANKS][FILES];
static int red_to_move = 1;
static int multipv = 1;
static long nodes;
static struct timespec started;
static long time_limit_ms;
static int aborted;

typedef struct { int fr, ff, tr, tf; } Move;

static const char *START_FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";

static int is_red(char p) { return p >= 'A' && p <= 'Z'; }
static int is_black(char p) { return p >= 'a' && p <= 'z'; }
static int own(char p, int red) { return red ? is_red(p) : is_black(p); }
static int enemy(char p, int red) { return red ? is_black(p) : is_red(p); }
static int on_board(int r, int f) { return r >= 0 && r < RANKS && f >= 0 && f < FILES; }
static int in_palace(int r, int f, int red) { return f >= 3 && f <= 5 && (red ? r <= 2 : r >= 7); }
static int own_half(int r, int red) { return red ? r <= 4 : r >= 5; }

static int set_fen(const char *fen) {
    char b[RANKS][FILES];
    int r = RANKS - 1, f = 0;
    const char *p = fen;
    for (; *p && *p != ' '; p++) {
        if (*p == '/') { if (f != FILES) return 0; r--; f = 0; continue; }
        if (*p >= '1' && *p <= '9') {
            for (int n = *p - '0'; n > 0; n--) { if (f >= FILES || r < 0) return 0; b[r][f++] = '.'; }
            continue;
        }
        if (!strchr("KABNRCPkabnrcp", *p) || f >= FILES || r < 0) return 0;
        b[r][f++] = *p;
    }
    if (r != 0 || f != FILES) return 0;
    memcpy(board, b, sizeof board);
    while (*p == ' ') p++;
    red_to_move = *p != 'b';
    return 1;
}

static int add(Move *moves, int n, int fr, int ff, int tr, int tf, int red) {
    if (!on_board(tr, tf) || own(board[tr][tf], red)) return n;
    moves[n].fr = fr; moves[n].ff = ff; moves[n].tr = tr; moves[n].tf = tf;
    return n + 1;
}

/* Moves by the rules of each piece, before the check test. */
static int pseudo_moves(int red, Move *moves) {
    int n = 0;
    static const int orth[4][2] = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    static const int diag[4][2] = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    for (int r = 0; r < RANKS; r++) for (int f = 0; f < FILES; f++) {
        char p = board[r][f];
        if (!own(p, red)) continue;
        switch (p | 0x20) {
        case 'k':
            for (int d = 0; d < 4; d++) {
                int tr = r + orth[d][0], tf = f + orth[d][1];
                if (on_board(tr, tf) && in_palace(tr, tf, red)) n = add(moves, n, r, f, tr, tf, red);
            }
            break;
        case 'a':
            for (int d = 0; d < 4; d++) {
                int tr = r + diag[d][0], tf = f + diag[d][1];
                if (on_board(tr, tf) && in_palace(tr, tf, red)) n = add(moves, n, r, f, tr, tf, red);
            }
            break;
        case 'b':
            for (int d = 0; d < 4; d++) {
                int er = r + diag[d][0], ef = f + diag[d][1];
                int tr = r + 2 * diag[d][0], tf = f + 2 * diag[d][1];
                /* The elephant's eye must be empty, and it stays on its own side of the river. */
                if (on_board(tr, tf) && board[er][ef] == '.' && own_half(tr, red)) n = add(moves, n, r, f, tr, tf, red);
            }
            break;
        case 'n':
            for (int d = 0; d < 4; d++) {
                int lr = r + orth[d][0], lf = f + orth[d][1];
                if (!on_board(lr, lf) || board[lr][lf] != '.') continue; /* the horse's leg is blocked */
                for (int s = -1; s <= 1; s += 2) {
                    int tr = lr + (orth[d][0] ? orth[d][0] : s), tf = lf + (orth[d][1] ? orth[d][1] : s);
                    n = add(moves, n, r, f, tr, tf, red);
                }
            }
            break;
        case 'r':
            for (int d = 0; d < 4; d++) {
                int tr = r + orth[d][0], tf = f + orth[d][1];
                while (on_board(tr, tf)) {
                    n = add(moves, n, r, f, tr, tf, red);
                    if (board[tr][tf] != '.') break;
                    tr += orth[d][0]; tf += orth[d][1];
                }
            }
            break;
        case 'c':
            for (int d = 0; d < 4; d++) {
                int tr = r + orth[d][0], tf = f + orth[d][1];
                while (on_board(tr, tf) && board[tr][tf] == '.') {
                    n = add(moves, n, r, f, tr, tf, red);
                    tr += orth[d][0]; tf += orth[d][1];
                }
                /* Over exactly one screen, a cannon captures. */
                tr += orth[d][0]; tf += orth[d][1];
                while (on_board(tr, tf) && board[tr][tf] == '.') { tr += orth[d][0]; tf += orth[d][1]; }
                if (on_board(tr, tf) && enemy(board[tr][tf], red)) n = add(moves, n, r, f, tr, tf, red);
            }
            break;
        case 'p': {
            int fwd = red ? 1 : -1;
            n = add(moves, n, r, f, r + fwd, f, red);
            if (!own_half(r, red)) { /* across the river, also sideways */
                n = add(moves, n, r, f, r, f - 1, red);
                n = add(moves, n, r, f, r, f + 1, red);
            }
            break;
        }
        }
    }
    return n;
}

static int find_king(int red, int *kr, int *kf) {
    char k = red ? 'K' : 'k';
    for (int r = 0; r < RANKS; r++) for (int f = 0; f < FILES; f++)
        if (board[r][f] == k) { *kr = r; *kf = f; return 1; }
    return 0;
}

/* Whether red's (or black's) general is attacked, or faces the other general on an open file. */
static int in_check(int red) {
    int kr, kf, or_, of;
    if (!find_king(red, &kr, &kf)) return 1;
    if (find_king(!red, &or_, &of) && of == kf) {
        int lo = kr < or_ ? kr : or_, hi = kr < or_ ? or_ : kr, open = 1;
        for (int r = lo + 1; r < hi; r++) if (board[r][kf] != '.') { open = 0; break; }
        if (open) return 1;
    }
    Move moves[MAX_MOVES];
    int n = pseudo_moves(!red, moves);
    for (int i = 0; i < n; i++) if (moves[i].tr == kr && moves[i].tf == kf) return 1;
    return 0;
}

static int legal_moves(int red, Move *out) {
    Move moves[MAX_MOVES];
    int n = pseudo_moves(red, moves), m = 0;
    for (int i = 0; i < n; i++) {
        char captured = board[moves[i].tr][moves[i].tf];
        board[moves[i].tr][moves[i].tf] = board[moves[i].fr][moves[i].ff];
        board[moves[i].fr][moves[i].ff] = '.';
        if (!in_check(red)) out[m++] = moves[i];
        board[moves[i].fr][moves[i].ff] = board[moves[i].tr][moves[i].tf];
        board[moves[i].tr][moves[i].tf] = captured;
    }
    return m;
}

static int value(char p, int r) {
    switch (p | 0x20) {
    case 'r': return 900;
    case 'c': return 450;
    case 'n': return 400;
    case 'b': return 200;
    case 'a': return 200;
    case 'p': return own_half(r, is_red(p)) ? 100 : 200;
    case 'k': return 10000;
    }
    return 0;
}

/* Material from the side to move's view. */
static int evaluate(int red) {
    int score = 0;
    for (int r = 0; r < RANKS; r++) for (int f = 0; f < FILES; f++) {
        char p = board[r][f];
        if (p == '.') continue;
        score += is_red(p) ? value(p, r) : -value(p, r);
    }
    return red ? score : -score;
}

static long elapsed_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - started.tv_sec) * 1000L + (now.tv_nsec - started.tv_nsec) / 1000000L;
}

/* Captures first, bigger victims first. */
static void order(Move *moves, int n) {
    for (int i = 1; i < n; i++) {
        Move m = moves[i];
        int key = board[m.tr][m.tf] == '.' ? 0 : value(board[m.tr][m.tf], m.tr);
        int j = i - 1;
        while (j >= 0 && (board[moves[j].tr][moves[j].tf] == '.' ? 0 : value(board[moves[j].tr][moves[j].tf], moves[j].tr)) < key) {
            moves[j + 1] = moves[j];
            j--;
        }
        moves[j + 1] = m;
    }
}

static int search(int red, int depth, int alpha, int beta, int ply) {
    nodes++;
    if ((nodes & 1023) == 0 && time_limit_ms > 0 && elapsed_ms() >= time_limit_ms) aborted = 1;
    if (aborted) return 0;
    Move moves[MAX_MOVES];
    int n = legal_moves(red, moves);
    if (n == 0) return -MATE + ply; /* no legal move loses in Xiangqi */
    if (depth == 0) return evaluate(red);
    order(moves, n);
    for (int i = 0; i < n; i++) {
        char captured = board[moves[i].tr][moves[i].tf];
        board[moves[i].tr][moves[i].tf] = board[moves[i].fr][moves[i].ff];
        board[moves[i].fr][moves[i].ff] = '.';
        int score = -search(!red, depth - 1, -beta, -alpha, ply + 1);
        board[moves[i].fr][moves[i].ff] = board[moves[i].tr][moves[i].tf];
        board[moves[i].tr][moves[i].tf] = captured;
        if (aborted) return 0;
        if (score > alpha) alpha = score;
        if (alpha >= beta) break;
    }
    return alpha;
}

static void move_text(Move m, char *out) {
    out[0] = (char) ('a' + m.ff); out[1] = (char) ('0' + m.fr);
    out[2] = (char) ('a' + m.tf); out[3] = (char) ('0' + m.tr); out[4] = 0;
}

static int parse_move(const char *s, Move *m) {
    if (strlen(s) < 4 || s[0] < 'a' || s[0] > 'i' || s[1] < '0' || s[1] > '9' || s[2] < 'a' || s[2] > 'i' || s[3] < '0' || s[3] > '9') return 0;
    m->ff = s[0] - 'a'; m->fr = s[1] - '0'; m->tf = s[2] - 'a'; m->tr = s[3] - '0';
    return 1;
}

static void go(long movetime, int max_depth) {
    clock_gettime(CLOCK_MONOTONIC, &started);
    time_limit_ms = movetime > 0 ? movetime : 1000;
    aborted = 0;
    nodes = 0;
    Move moves[MAX_MOVES];
    int n = legal_moves(red_to_move, moves);
    if (n == 0) {
        printf("info depth 0 score mate 0\nbestmove (none)\n");
        fflush(stdout);
        return;
    }
    order(moves, n);
    int scores[MAX_MOVES], best_scores[MAX_MOVES];
    Move best[MAX_MOVES];
    int done_depth = 0;
    memcpy(best, moves, sizeof(Move) * n);
    for (int i = 0; i < n; i++) best_scores[i] = 0;
    if (max_depth <= 0 || max_depth > 4) max_depth = 4;
    /* Deepens while time is left; every root move gets an exact score so MultiPV lines are real. */
    for (int depth = 1; depth <= max_depth; depth++) {
        for (int i = 0; i < n && !aborted; i++) {
            char captured = board[moves[i].tr][moves[i].tf];
            board[moves[i].tr][moves[i].tf] = board[moves[i].fr][moves[i].ff];
            board[moves[i].fr][moves[i].ff] = '.';
            scores[i] = -search(!red_to_move, depth - 1, -INF, INF, 1);
            board[moves[i].fr][moves[i].ff] = board[moves[i].tr][moves[i].tf];
            board[moves[i].tr][moves[i].tf] = captured;
        }
        if (aborted) break;
        /* Best first, stable for equal scores. */
        for (int i = 1; i < n; i++) {
            Move m = moves[i];
            int s = scores[i], j = i - 1;
            while (j >= 0 && scores[j] < s) { moves[j + 1] = moves[j]; scores[j + 1] = scores[j]; j--; }
            moves[j + 1] = m;
            scores[j + 1] = s;
        }
        memcpy(best, moves, sizeof(Move) * n);
        memcpy(best_scores, scores, sizeof(int) * n);
        done_depth = depth;
        if (elapsed_ms() * 4 >= time_limit_ms) break;
    }
    if (done_depth == 0) done_depth = 1;
    int lines = multipv < n ? multipv : n;
    char text[5];
    for (int i = 0; i < lines; i++) {
        move_text(best[i], text);
        printf("info depth %d seldepth %d multipv %d score cp %d nodes %ld time %ld pv %s\n",
               done_depth, done_depth, i + 1, best_scores[i], nodes, elapsed_ms(), text);
    }
    move_text(best[0], text);
    printf("bestmove %s\n", text);
    fflush(stdout);
}

static const char *adjudicate(void) {
    Move moves[MAX_MOVES];
    if (legal_moves(red_to_move, moves) == 0) return red_to_move ? "black" : "red";
    int attackers = 0;
    for (int r = 0; r < RANKS; r++) for (int f = 0; f < FILES; f++) {
        char p = board[r][f] | 0x20;
        if (p == 'r' || p == 'n' || p == 'c' || p == 'p') attackers++;
    }
    return attackers == 0 ? "draw" : "none";
}

static void position(char *args) {
    char *moves = strstr(args, " moves");
    if (moves) *moves = 0;
    while (*args == ' ') args++;
    if (strncmp(args, "startpos", 8) == 0) set_fen(START_FEN);
    else if (strncmp(args, "fen ", 4) == 0) { if (!set_fen(args + 4)) set_fen(START_FEN); }
    else return;
    if (!moves) return;
    char *tok = strtok(moves + 6, " \t");
    while (tok) {
        Move m, legal[MAX_MOVES];
        if (!parse_move(tok, &m)) break;
        int n = legal_moves(red_to_move, legal), found = 0;
        for (int i = 0; i < n; i++)
            if (legal[i].fr == m.fr && legal[i].ff == m.ff && legal[i].tr == m.tr && legal[i].tf == m.tf) found = 1;
        if (!found) {
            printf("info string illegal move %s\n", tok);
            break;
        }
        board[m.tr][m.tf] = board[m.fr][m.ff];
        board[m.fr][m.ff] = '.';
        red_to_move = !red_to_move;
        tok = strtok(NULL, " \t");
    }
}

int main(void) {
    char line[65536];
    set_fen(START_FEN);
    setvbuf(stdout, NULL, _IOFBF, 1 << 16);
    while (fgets(line, sizeof line, stdin)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strcmp(line, "uci") == 0) {
            printf("id name Jalnevia Xiangqi stand-in\nid author Jalnevia\n");
            printf("option name Threads type spin default 1 min 1 max 1024\n");
            printf("option name Hash type spin default 16 min 1 max 33554432\n");
            printf("option name Ponder type check default false\n");
            printf("option name MultiPV type spin default 1 min 1 max 128\n");
            printf("option name EvalFile type string default pikafish.nnue\n");
            printf("uciok\n");
        } else if (strncmp(line, "setoption ", 10) == 0) {
            char *name = strstr(line, "name "), *value = strstr(line, " value ");
            if (name && value && strncmp(name + 5, "MultiPV", 7) == 0) {
                int v = atoi(value + 7);
                multipv = v < 1 ? 1 : v > 128 ? 128 : v;
            }
        } else if (strcmp(line, "isready") == 0) {
            printf("readyok\n");
        } else if (strcmp(line, "ucinewgame") == 0) {
            set_fen(START_FEN);
        } else if (strncmp(line, "position", 8) == 0) {
            position(line + 8);
        } else if (strcmp(line, "jalnevia-rule") == 0) {
            printf("jalnevia-rule %s\n", adjudicate());
        } else if (strncmp(line, "go", 2) == 0 && (line[2] == 0 || line[2] == ' ')) {
            long movetime = 0;
            int depth = 0;
            char *p = strstr(line, "movetime ");
            if (p) movetime = atol(p + 9);
            p = strstr(line, "depth ");
            if (p) depth = atoi(p + 6);
            go(movetime, depth);
        } else if (strcmp(line, "quit") == 0) {
            break;
        }
        fflush(stdout);
    }
    return 0;
}
