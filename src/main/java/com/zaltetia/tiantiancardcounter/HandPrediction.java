/*
 * Estimates, for opponent seats 0 and 2, how many copies of each unseen rank one of them must
 * hold. It works from per-seat play histories, the seat-1 starting hand and any known bottom
 * cards. Each turn is parsed into 15 rank counts and checked as a legal shape before being
 * tallied. Any failed check returns a Result holding only a status message.
 */
package com.zaltetia.tiantiancardcounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Infers which opponent must hold unplayed ranks from the recorded histories and bottom cards. */
final class HandPrediction {
    static final String[] RANKS={"大","小","2","A","K","Q","J","10","9","8","7","6","5","4","3"};

    /**
     * Only one standard deck, 17 cards per seat and 3 bottom cards, is modelled, matching the 17
     * or 20 hand totals checked below.
     */
    static boolean supported(GameConfiguration configuration){
        return configuration.classicLandlord()&&configuration.decks==1&&configuration.hand==17
            &&configuration.bottom==3
            &&Arrays.equals(configuration.counts,AndroidGameProfile.newDeck());
    }

    static Result evaluate(AndroidGameSnapshot snapshot,GameConfiguration configuration){
        if(!supported(configuration))return new Result("仅支持三人默认斗地主");
        if(snapshot==null||!snapshot.calibrated||!valid(snapshot.initialHand)
            ||(sum(snapshot.initialHand)!=17&&sum(snapshot.initialHand)!=20)
            ||snapshot.histories.length!=3)return new Result("等待开局");
        if(snapshot.status.equals("本局结束")||snapshot.status.equals("等待下一局完整手牌"))return new Result("等待下一局");
        if(!Arrays.asList("记牌中","已识别手牌","叫地主","叫牌结束","已校准 · 正在记牌").contains(snapshot.status))return new Result("等待开局");
        int[][]played=new int[3][15];
        for(int seat=0;seat<3;++seat)for(String turn:snapshot.histories[seat]){
            int[]cards=parse(turn);if(!legal(cards))return new Result("记录校验中");
            for(int rank=0;rank<15;++rank)played[seat][rank]+=cards[rank];
        }
        int[]deck=AndroidGameProfile.newDeck();for(int rank=0;rank<15;++rank){
            // The unseen pool is what remains after the own hand and opponents' plays: four 9s,
            // one held and one played by seat 0, leaves 2. A negative pool, or seat 1 playing more
            // than it was dealt, rejects the records.
            deck[rank]-=snapshot.initialHand[rank]+played[0][rank]+played[2][rank];
            if(deck[rank]<0||played[1][rank]>snapshot.initialHand[rank])return new Result("记录校验中");
        }
        int[][]hidden=new int[2][15],minimums=new int[2][15];
        // A landlord opponent must still hold its unplayed bottom cards: two 7s in the bottom with
        // one already played gives a minimum of 1, capped by the pool.
        if(!snapshot.landlordConflict&&snapshot.landlordSeat!=null&&(snapshot.landlordSeat==0||snapshot.landlordSeat==2)
            &&valid(snapshot.bottomRanks)&&sum(snapshot.bottomRanks)==3){
            int row=snapshot.landlordSeat==0?0:1;for(int rank=0;rank<15;++rank)
                minimums[row][rank]=Math.min(deck[rank],Math.max(0,snapshot.bottomRanks[rank]-played[snapshot.landlordSeat][rank]));
        }
        for(int row=0;row<2;++row)hidden[row]=minimums[row].clone();
        boolean exact=true;
        // exact holds only if each opponent's non-empty observed plays, in epoch order, equal its
        // recorded history turn for turn.
        for(int seat:new int[]{0,2}){
            List<Play>observed=new ArrayList<>();
            for(Play play:snapshot.observedPlays)if(play.seat==seat&&!play.cards.isEmpty())observed.add(play);
            observed.sort(Comparator.comparingLong(play->play.epoch));
            if(observed.size()!=snapshot.histories[seat].length)exact=false;else for(int i=0;i<observed.size();++i)
                if(!observed.get(i).cards.equals(snapshot.histories[seat][i]))exact=false;
        }
        // Only copies beyond both minimums are credited, and they go to the opponent that has not
        // played the rank; ranks played by neither stay uncredited.
        for(int rank=0;rank<15;++rank)if(deck[rank]>0){
            if(played[0][rank]>0&&played[2][rank]==0)hidden[1][rank]+=Math.max(0,deck[rank]-minimums[0][rank]-minimums[1][rank]);
            else if(played[2][rank]>0&&played[0][rank]==0)hidden[0][rank]+=Math.max(0,deck[rank]-minimums[0][rank]-minimums[1][rank]);
            else if(played[0][rank]>0&&played[2][rank]>0&&exact){
                // mask marks which opponent made the newest play with this rank; a tie at one
                // epoch sets both bits, so nobody is credited.
                long latest=Long.MIN_VALUE;int mask=0;for(Play play:snapshot.observedPlays){
                    int[]cards=parse(play.cards);if((play.seat!=0&&play.seat!=2)||cards==null||cards[rank]==0)continue;
                    if(play.epoch>latest){latest=play.epoch;mask=0;}if(play.epoch==latest)mask|=play.seat==0?1:2;}
                int owner=mask==1?0:mask==2?2:-1;if(owner>=0)hidden[owner==0?1:0][rank]+=Math.max(0,deck[rank]-minimums[0][rank]-minimums[1][rank]);
            }
        }
        return new Result(hidden,minimums,null);
    }

    /**
     * Null text, an unknown token or too many copies gives null; blank text is an empty play.
     */
    static int[] parse(String text){
        if(text==null)return null;int[]cards=new int[15];if(text.trim().isEmpty())return cards;
        for(String token:text.trim().split("\\s+")){
            int rank=Arrays.asList(RANKS).indexOf(token);if(token.equals("大王"))rank=0;if(token.equals("小王"))rank=1;
            if(rank<0)return null;cards[rank]++;}
        return valid(cards)?cards:null;
    }
    static boolean valid(int[]cards){if(cards==null||cards.length!=15)return false;for(int r=0;r<15;++r)if(cards[r]<0||cards[r]>(r<2?1:4))return false;return true;}
    static int sum(int[]cards){int n=0;for(int v:cards)n+=v;return n;}

    /**
     * Covers consecutive bombs, single-rank groups, the joker pair, triple plus one or a pair,
     * four plus two or two pairs, and runs of singles, pairs or triples; runs span indices 3 to
     * 14, so 2 and jokers never join one.
     */
    static boolean legal(int[]cards){
        if(!valid(cards))return false;if(DouDizhuRecordRules.isConsecutiveBomb(cards))return true;
        int total=sum(cards),types=0;for(int v:cards)if(v>0)++types;
        if(total==0||total>20)return false;if(types==1||total==2&&cards[0]==1&&cards[1]==1)return true;
        for(int r=2;r<15;++r){
            if(cards[r]==3&&(total==4||total==5&&pairsOutside(cards,r)==1))return true;
            if(cards[r]==4&&(total==6&&!(cards[0]==1&&cards[1]==1)||total==8&&pairsOutside(cards,r)==2))return true;
        }
        for(int a=3;a<15;++a)for(int b=a;b<15;++b){
            int len=b-a+1;
            if(len>=5&&total==len&&all(cards,a,b,1)||len>=3&&total==len*2&&all(cards,a,b,2))return true;
            if(len>=2&&all(cards,a,b,3)){
                if(total==len*3)return true;
                int pairs=0,singles=1;
                for(int r=0;r<15;++r)if(r<a||r>b){if(cards[r]>2)singles=0;if(cards[r]==2)++pairs;}
                if(total==len*4&&singles==1&&!(cards[0]==1&&cards[1]==1)||total==len*5&&pairs==len)return true;
            }
        }
        return false;
    }
    private static int pairsOutside(int[]cards,int tripleRank){int n=0;for(int r=0;r<15;++r)if(r!=tripleRank&&cards[r]==2)++n;return n;}
    private static boolean all(int[]cards,int first,int last,int value){for(int r=first;r<=last;++r)if(cards[r]!=value)return false;return true;}

    /**
     * Row 0 is seat 0 and row 1 seat 2; the message-only form leaves both zeroed.
     */
    static final class Result {
        final int[][] rows;final int[][] facts;final String message;
        Result(String message){this(new int[2][15],new int[2][15],message);}
        Result(int[][] rows,int[][] facts,String message){this.rows=rows;this.facts=facts;this.message=message;}
    }
    static final class Play{final int seat;final long epoch;final String cards;
        Play(int seat,long epoch,String cards){this.seat=seat;this.epoch=epoch;this.cards=cards;}}
}
