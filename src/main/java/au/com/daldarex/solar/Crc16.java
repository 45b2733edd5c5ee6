/*
 * Table-driven 16-bit CRC over a byte range: crc16 starts from 0xffff, folds in each byte through
 * the 256-entry table and inverts the result, while crc16Step applies one byte of that same update
 * without the start value or final inversion, for callers that feed bytes one at a time. compute
 * and update are aliases of the two.
 */
package au.com.daldarex.solar;

class Crc16 {

    private static final short[] CRC_TABLE = new short[]{0, 4489, 8978, 12955, 17956, 22445, 25910, 29887, -29624, -25151, -20646, -16685,
            -13716, -9243, -5762, -1801, 4225, 264, 13203, 8730, 22181, 18220, 30135, 25662, -25399, -29376, -16421,
            -20910, -9491, -13468, -1537, -6026, 8450, 12427, 528, 5017, 26406, 30383, 17460, 21949, -21174, -17213,
            -29096, -24623, -5266, -1305, -14212, -9739, 12675, 8202, 4753, 792, 30631, 26158, 21685, 17724, -16949,
            -21438, -24871, -28848, -1041, -5530, -9987, -13964, 16900, 21389, 24854, 28831, 1056, 5545, 10034, 14011,
            -12724, -8251, -4770, -809, -30616, -26143, -21638, -17677, 21125, 17164, 29079, 24606, 5281, 1320, 14259,
            9786, -8499, -12476, -545, -5034, -26391, -30368, -17413, -21902, 25350, 29327, 16404, 20893, 9506, 13483,
            1584, 6073, -4274, -313, -13220, -8747, -22166, -18205, -30088, -25615, 29575, 25102, 20629, 16668, 13731,
            9258, 5809, 1848, -49, -4538, -8995, -12972, -17941, -22430, -25863, -29840, -31736, -27263, -22758, -18797,
            -15828, -11355, -7874, -3913, 2112, 6601, 11090, 15067, 20068, 24557, 28022, 31999, -27511, -31488, -18533,
            -23022, -11603, -15580, -3649, -8138, 6337, 2376, 15315, 10842, 24293, 20332, 32247, 27774, -23286, -19325,
            -31208, -26735, -7378, -3417, -16324, -11851, 10562, 14539, 2640, 7129, 28518, 32495, 19572, 24061, -19061,
            -23550, -26983, -30960, -3153, -7642, -12099, -16076, 14787, 10314, 6865, 2904, 32743, 28270, 23797, 19836,
            -14836, -10363, -6882, -2921, -32728, -28255, -23750, -19789, 19012, 23501, 26966, 30943, 3168, 7657, 12146,
            16123, -10611, -14588, -2657, -7146, -28503, -32480, -19525, -24014, 23237, 19276, 31191, 26718, 7393, 3432,
            16371, 11898, -6386, -2425, -15332, -10859, -24278, -20317, -32200, -27727, 27462, 31439, 18516, 23005,
            11618, 15595, 3696, 8185, -2161, -6650, -11107, -15084, -20053, -24542, -27975, -31952, 31687, 27214, 22741,
            18780, 15843, 11370, 7921, 3960};

    static short crc16(byte[] bytes, int offset, int length) {
        short crc = (short)0xffff;
        int i = offset;
        int len = length;
        while (len > 0) {
            // Indexes the table with the low byte of crc XOR the input byte and XORs in crc
            // shifted right eight bits; the 0xff masks are needed because the short and the byte
            // are sign-extended to int, so without them the index could be negative and high bits
            // would leak in.
            crc = (short)((CRC_TABLE[(crc ^ bytes[i]) & 0xff])
                        ^ ((crc >>> 8) & 0xff));
            len--;
            i++;
        }
        // Zero length returns 0, since 0xffff XOR 0xffff; a range running past the array throws.
        return (short)(crc ^ 0xffff);
    }

    static short crc16Step(short crc, byte b) {
        // To match crc16, start from (short)0xffff and XOR the final value with 0xffff.
        return (short)((CRC_TABLE[(crc ^ b) & 0xff]) ^ ((crc >>> 8) & 0xff));
    }

    static short compute(byte[] bytes, int offset, int length) {
        return crc16(bytes, offset, length);
    }

    static short update(short crc, byte b) {
        return crc16Step(crc, b);
    }
}
