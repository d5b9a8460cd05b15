package gov.zenleza.velmasimulator;

/** Equations from MBL Pascal code **/
public class MBL_Pascal_Equations {

	/**
	 * This is one step of the nitrogen-based variant. Pools are held as nitrogen (Nf, Ns, Ncr,
	 * Nfr), and products such as qNf*Nf stand where the carbon variant uses Cf. The step computes
	 * uptake, allocation, turnover and pool updates, and on a year boundary rescales the
	 * parameters.
	 */
	public static void mblCodeNitrogen() {
		// Variable declarations
		double alphafr = 0.0; // kg · m^2 mol-1
		double VC = 0.0;      // mol C · m-3 C
		double VN = 0.0;      // mol C · m-3 C pool
		double VP = 0.0;      // mol C · m-3 C pool
		double VW = 0.0;      // mol C · m-3 C pool
		double sLA = 0.0; // m2 · kg-1 C Specific leaf area; used to calculate LAI when there's no carbohydrate model
		double Ta = 0.0; // Average daily air temperature (C)
		double BAX = 0.0; // kg · m-2
		double gammaB = 0.0;
		double qNf = 0.0; // mol N mol-1 C foliage
		double lambda = 0.0;
		double qNs = 0.0; // mol N mol-1 C stem and branches
		double qNcr = 0.0; // mol N mol-1 C coarse roots (> 2 cm)
		double qNfr = 0.0; // mol N mol-1 C fine roots (<= 2 cm)
		double qPfr = 0.0; // mol P mol-1 C fine roots
		double qPs = 0.0; // mol P mol-1 C stem and branches
		double qPcr = 0.0; // mol P mol-1 C coarse roots
		double qPf = 0.0; // mol P mol-1 C foliage
		double VPD = 0.0; // vapor pressure deficit
		double Ca = 0.0; // atmospheric CO2 concentration
		double alphaBB = 0.0; // mol mol-1
		double betag = 0.0;
		double Q10c = 0.0;    // temperature response exponent for carbon variants... Q10 values represent the sensitivity of biological processes or geophysical variables to temperature.
		double gC = 0.0;   // micro mol · mol-1 C · s-1
		double gW = 0.0;   // kg · mol-1 C · s-1
		double kC = 0.0;   // Michaelis-Menten constant micro mol C · mol -1 C
		double kW = 0.0;   // kg C · m-3
		double W = 0.0;    // growing season (m3 · m -3) vol soil water content
		double Nf = 0.0;
		double Ns = 0.0;
		double Ncr = 0.0;
		double Nfr = 0.0;
		
		// Java's Math.pow returns 1 for an exponent of 0 whatever the base, so PHI here equals
		// alphafr*VC.
		double PHI = alphafr*VC/Math.pow(VN*VP*VW,0);
		double LAI = sLA*qNf*Nf;                                   // calculate leaf area index
		// This is a quadratic in air temperature. Ta=0 gives 0.181 and Ta=20 gives about 0.1686.
		double zeta = 2.07*1.E-6*Ta*Ta-0.663E-3*Ta+0.181;
		// This is the Tetens form, scaled by 1e-3. Ta=0 gives 0.61078e-3 and Ta=20 gives about
		// 2.338e-3. VPD must use the same units, because Rh is (es-VPD)/es.
		double es = 0.61078*1.E-3*Math.exp(17.2690*Ta/(237.3+Ta)); // saturated water vapor pressure
		
		double BT = qNf*Nf + qNs*Ns + qNcr*Ncr + qNfr*Nfr; // variable showing the different concentrations
		               
		// PSI equals gammaB when BT is zero and falls as BT grows. With gammaB=1 and BT equal to
		// BAX, PSI is 0.25.
		double PSI = gammaB*BAX*BAX/Math.pow(BAX+gammaB*BT,2); // nondimensional parameter: biomass dependent use of stored N
		
		// qtNopt is a weighted harmonic mean of the four qN ratios, using the same allocation
		// fractions as the growth split further down. If all four ratios equal 0.02, qtNopt is
		// 0.02. Scaling all four by one factor scales qtNopt by that factor.
		double qtNopt = (PSI*PHI/(qNf*(1 + PHI))+PSI/(qNfr*(1 + PHI))); // calculate the optimum values of qN and qP for the plant
		qtNopt += (1-PSI)*lambda/(qNs*(1+lambda))+(1-PSI)/(qNcr*(1+lambda));
		qtNopt = 1/qtNopt;
		double qtPopt = (PSI*PHI/(qPf*(1 + PHI))+PSI/(qPfr*(1 + PHI)));
		qtPopt += (1-PSI)*lambda/(qPs*(1+lambda))+(1-PSI)/(qPcr*(1+lambda));
		qtPopt = 1/qtPopt;
	
		double Rh = (es-VPD)/es;         // relative humidity
		
		// The result is clamped at zero. When alphaBB*betag*Rh is positive but at most 133333, CiC
		// is 0. A product of 266666 gives Ca/2.
		double CiC = Math.max(0,Ca*(1-133.333E3/(alphaBB*betag*Rh)));  // calculate leaf internal CO2 concentration
		
		// When Vc, Vw, Vn and Vp are updated, Uc and Uw are recalculated using the following equations to get the water and carbon uptake for the plant 
		double UCc = gC*VC*Math.pow(Q10c,Ta/10)*LAI*CiC/(kC+CiC); // canopy level instantaneous carbon-assimilation rate
		// The 1e-6 floor keeps gsc above zero when UCc is zero. UCc above carries the factor
		// Q10c^(Ta/10): with Q10c=2, Ta=20 gives 4 and Ta=0 gives 1.
		double gsc = alphaBB*UCc*Rh/(Ca*LAI)+0.000001; // canopy level stomatal conductance for CO2;
		
		double UWc = gsc*zeta*VPD*LAI;                     // canopy level instantaneous water-uptake rate
		
		// This is saturating in soil water. At W equal to kW the water factor is 0.5.
		double UWs = gW*VW*qNfr*Nfr*W/(kW+W);
		
		// stomal conductance
		double gss = 1.E-6 + UWs/(zeta*(1.E-9+VPD)*LAI);
		
        // guard cell concentration
		double Cis = 133.333E3*gC*VC*Math.pow(Q10c,Ta/10)/gss/betag+kC-Ca;
		     
		// This is the non-negative root of x^2 + b*x - kC*Ca = 0, where b is the value from the
		// previous line. It must follow that line, because it reads and overwrites the same
		// variable. With kC and Ca non-negative, the square root is at least |b|, so Cis is never
		// negative.
		Cis = 0.5*(-Cis+Math.sqrt(Math.pow(Cis,2)+4*kC*Ca));        
		
		// gss is derived from water uptake. Dividing by 1.6, the usual water-to-CO2 diffusivity
		// ratio, turns it into a CO2 conductance.
		double UCs = 0.012E-3*betag*gss*(Ca-Cis)*LAI/1.6;
		
		double UC = 0;
		
		double UW = 0;
		
		// The smaller conductance limits the plant. Carbon and water uptake are always taken from
		// the same branch so that they stay paired. Both conductances carry the same 1e-6 floor,
		// so when both uptakes are zero they tie and the canopy branch is used.
		if (gss<gsc) {
			UC = UCs;
			UW = UWs;
		}
		else {
			UC = UCc;
			UW = UWc;
		}
		
		double UCcstar = 1.01*gC*VC*Math.pow(Q10c,Ta/10)*LAI*CiC/(kC+CiC);          // canopy level instantaneous carbon-assimilation rate
		
		double gscstar = alphaBB*UCcstar*Rh/(Ca*LAI)+0.000001;     // canopy level stomatal conductance for CO2
		
		double UWsstar = 1.01*gW*VW*qNfr*Nfr*W/(kW+W);
		
		double gssstar = 1.E-6+UWsstar/(zeta*(1.E-9+VPD)*LAI);
		
		double UCstar = 0;
		
		double UWstar = 0;
		
		// Each probe perturbs only one side. The carbon probe compares the unperturbed gss with
		// the perturbed gscstar, and the water probe compares the perturbed gssstar with the
		// unperturbed gsc.
		if (gss<gscstar) UCstar = UCs;
		else             UCstar = UCcstar;
		
		if (gssstar<gsc) UWstar = UWsstar;
		else             UWstar = UWc;
		
		double betaal = 0, tauf = 0, taus = 0, taucr = 0, taufr = 0, phiNf = 0, phiNs = 0, phiNcr = 0;
		double phiNfr = 0, phiPf = 0, phiPs = 0, phiPcr = 0, phiPfr = 0, gN = 0, gP = 0, Q10s = 0, N = 0;
		double P = 0, kN = 0, kP = 0, rc = 0, rN = 0, rP = 0, rW = 0, SN = 0, SP = 0, SC = 0, eta = 0, sC = 0, alphaGC = 0;
		double a = 0, CumUWstar = 0;
		
		double Ral = betaal*(qNf*Nf-PHI*qNfr*Nfr);  // Allocation of N between plant compartments
		double RalNf = Ral/qNf;                     // Allocation of N to foliage as function of adjusted N-to-carbon ratio
		double RalNfr = Ral/qNfr;                   // Allocation of N to root as function of adjusted N-to-carbon ratio
		double RalPf = Ral/qPf;                     // Allocation of P to foliage as function of adjusted N-to-carbon ratio
		double RalPfr = Ral/qPfr;                   // Allocation of P to root as function of adjusted N-to-carbon ratio

		// Transformation among N compartments by demand
		double RtNf = tauf*Nf*phiNf;                // Translocation of N in foliage to meet total N demand
		double RtNs = taus*Ns*phiNs;                // Translocation of N in stem and branches to meet total N demand
		double RtNcr = taucr*Ncr*phiNcr;            // Translocation of N in coarse roots to meet total N demand
		double RtNfr = taufr*Nfr*phiNfr;            // Translocation of N in fine roots to meet total N demand
		double RtN = RtNf+RtNs+RtNcr+RtNfr;         // Total N translocation from C and N compartments to meet total N demand

		// Transformation among P compartments by demand
		double RtPf = tauf*qNf*Nf*phiPf/qPf;        // Translocation of P in foliage to meet total N demand
		double RtPs = taus*qNs*Ns*phiPs/qPs;        // Translocation of P in stem and branches to meet total N demand
		double RtPcr = taucr*qNcr*Ncr*phiPcr/qPcr;  // Translocation of P in coarse roots to meet total N demand
		double RtPfr = taufr*qNfr*Nfr*phiPfr/qPfr;  // Translocation of P in fine roots to meet total N demand
		double RtP = RtPf +RtPs+RtPcr+RtPfr;        // Total P translocation from C and N compartments to meet total N demand

		// Uptake of N in the absence of C effects by root from soil
		double UN = gN*VN*Math.pow(Q10s,Ta/10)*qNfr*Nfr*N/(kN+N);

		// Uptake of P in the absence of C effects by root from soil
		double UP = gP*VP*Math.pow(Q10s,Ta/10)*qNfr*Nfr*P/(kP+P);

		// Foliage litterfall as function of total leaf area and N in foliage compartment 
		double ToCf = tauf*qNf*Nf;                  // release of c from foliage to heteroterphic soil respiration
		double ToCs = taus*qNs*Ns;                  // release of c from stem to heteroterphic soil respiration
		double ToCcr = taucr*qNcr*Ncr;              // release of c from coarse roots to heteroterphic soil respiration
		double ToCfr = taufr*qNfr*Nfr;              // release of c from fine roots to heteroterphic soil respiration
		double ToC = ToCf+ToCs+ToCcr+ToCfr;         // Total c to heteroterphic soil respiration
		
		// Each compartment's turnover tau*N is split: phi goes to translocation (RtN) and 1-phi to
		// the soil (ToN). So RtNf+ToNf equals tauf*Nf, and likewise for each compartment.
		double ToNf = tauf*Nf*(1-phiNf);            // release of N from foliage compartment to mineral soil N pool
		double ToNs = taus*Ns*(1-phiNs);            // release of N from stem compartment to mineral soil N pool
		double ToNcr = taucr*Ncr*(1-phiNcr);        // release of N from coarse roots compartment to mineral soil N pool
		double ToNfr = taufr*Nfr*(1-phiNfr);        // release of N from fine roots compartment to mineral soil N pool
		double ToN = ToNf+ToNs+ToNcr+ToNfr;         // Total N to mineral soil N pool
		
		double ToPf = tauf*qNf*Nf*(1-phiPf)/qPf;    // release of P from foliage compartment to mineral soil P pool
		double ToPs = taus*qNs*Ns*(1-phiPs)/qPs;    // release of P from stem compartment to mineral soil P pool
		double ToPcr = taucr*qNcr*Ncr*(1-phiPcr)/qPcr;  // release of P from coarse root compartment to mineral soil P pool
		double ToPfr = taufr*qNfr*Nfr*(1-phiPfr)/qPfr;  // release of P from fine root compartment to mineral soil P pool
		double ToP = ToPf+ToPs+ToPcr+ToPfr;            // Total P to mineral soil P pool

		// Sink strength in each compartment
		double ReqC = rc*ToC*Math.pow(SN*SP*ToC*ToC/(ToN*ToP*sC*SC),eta);
		        
		// With eta = 0 the power term is 1, and ReqN reduces to rN*ToN.
		double ReqN = rN*ToN*Math.pow(SC*SP*ToN*ToN/(ToC*ToP*SN*SN),eta);
		        
		double ReqP = rP*ToP*Math.pow(SC*SN*ToP*ToP/(ToC*ToN*SP*SP),eta);
		
		double ReqW = rW*UWc;
		
		// dynamic internal recycle
		
		double ThetaC = Math.max(0.000001,UCc/VC);
		
		// The 1e-6 floor keeps every Theta strictly positive, since each is a divisor when the V
		// targets are computed.
		double ThetaN = Math.max(0.000001,UN/VN);

		double ThetaP = Math.max(0.000001,UP/VP);

		double ThetaW = Math.max(0.000001,UWs/VW);
		
		// VCo+VNo+VPo+VWo always sums to 1. Let X be
		// ThetaC*(ReqN/ThetaN+ReqP/ThetaP+ReqW/ThetaW)/ReqC. Then VCo is 1/(1+X) and the other
		// three share X/(1+X) in proportion to each ReqY/ThetaY. For example, X = 3 gives VCo =
		// 0.25, and the other three split 0.75.
		double VCo = ReqN/ThetaN + ReqP/ThetaP + ReqW/ThetaW;

		VCo = ThetaC*VCo/ReqC;
		
		VCo = 1/(1+VCo);
		
		double VNo = VCo*ThetaC*ReqN/(ThetaN*ReqC);
		
		double VPo = VCo*ThetaC*ReqP/(ThetaP*ReqC);
		
		double VWo = VCo*ThetaC*ReqW/(ThetaW*ReqC);

		// Determine C, N, and P consumption in each compartments
		double GCa = alphaGC*SC*SN*SP;                      // C consumption for growth
		
		double DeltaBt = GCa-ToC;
		
		// The four fractions PSI*PHI/(1+PHI), PSI/(1+PHI), (1-PSI)*lambda/(1+lambda) and
		// (1-PSI)/(1+lambda) sum to 1. So DeltaBt is fully split, and turnover is added back per
		// compartment. With PSI=0.5, PHI=1 and lambda=3 the shares are foliage 0.25, fine roots
		// 0.25, stem 0.375 and coarse roots 0.125.
		double GCaf = DeltaBt*PSI*PHI/(1+PHI)+ToCf;
		
		double GCas = DeltaBt*(1-PSI)*lambda/(1+lambda)+ToCs;
		
		double GCacr = DeltaBt*(1-PSI)/(1+lambda)+ToCcr;
		
		double GCafr = DeltaBt*PSI/(1+PHI)+ToCfr;

		// Variance of N in various compartments as a function of C consumption for growth
		double GNaf = GCaf/qNf;
		
		double GNas = GCas/qNs;
		
		double GNacr = GCacr/qNcr;
		
		double GNafr = GCafr/qNfr;
		
		double GNa = GNaf+GNas+GNacr+GNafr;

		// Variance of P in various compartments as a function of C consumption for growth
		double GPaf = GCaf/qPf;
		
		double GPas = GCas/qPs;
		
		double GPacr = GCacr/qPcr;
		
		double GPafr = GCafr/qPfr;
		
		double GPa = GPaf+GPas+GPacr+GPafr;

		// Use process equations
		double DeltaNf = GNaf-ToNf-RalNf-RtNf;
		
		double DeltaNs = GNas-ToNs-RtNs;
		
		double DeltaNcr = GNacr-ToNcr-RtNcr;
		
		double DeltaNfr = GNafr -ToNfr+RalNfr-RtNfr;
		
		// The Ral terms cancel, so DeltaSC equals UC-GCa.
		double DeltaSC = UC-GCa+Ral -Ral;
		
		double DeltaSN = UN-GNa+RtN+RalNf-RalNfr;
		
		double DeltaSP = UP-GPa+RtP+RalPf-RalPfr;

		// All deltas were computed from the same step's values before any pool is overwritten.
		// Moving these updates earlier would feed partly updated pools into later equations.
		Nf = Nf+DeltaNf;
		
		Ns = Ns+DeltaNs;
		
		Ncr = Ncr+DeltaNcr;
		
		Nfr = Nfr+DeltaNfr;
		
		// Every pool relaxes toward its target by the fraction a. A value of 1 jumps straight to
		// the target, 0 freezes the pool, and 0.1 closes 10% of the gap. Because the targets sum
		// to 1, the new total is old + a*(1-old), so a total of 1 stays 1.
		VC = VC+a*(VCo-VC);
		
		VN = VN+a*(VNo-VN);
		
		VP = VP+a*(VPo-VP);
		
		VW = VW+a*(VWo-VW);
		
		SC = SC+DeltaSC;
		
		SN = SN+DeltaSN;
		
		SP = SP+DeltaSP;

		double CumRal = 0, CumUCs = 0, CumUCc = 0, CumUC = 0, CumUWc = 0, CumUWs = 0, CumUW = 0, CumGCa = 0;
		double CumUN = 0, CumUP = 0, CumToCf = 0, CumToCs = 0, CumToCcr = 0, CumToCfr = 0, CumToN = 0, CumToP = 0;
		double CumRtN = 0, CumRtP = 0, CumUCstar = 0, AveCiC = 0, AveCiS = 0, cal = 0, time = 0, cale = 0, calibrate = 0;
		double Citar = 0, GCatar = 0, UCtar = 0, UWtar = 0, UNtar = 0, UPtar = 0;
		double ToCftar = 0, ToCstar = 0, ToCcrtar = 0, ToCfrtar = 0;
		double SNtar = 0, SPtar = 0, RtNtar = 0, RtPtar = 0, VNtar = 0, VPtar = 0, VWtar = 0;

		CumRal = CumRal+Ral;
		CumUCs = CumUCs+UCs;
		CumUCc = CumUCc+UCc;
		CumUC = CumUC+UC;
		CumUWc = CumUWc+UWc;
		CumUWs = CumUWs+UWs;
		CumUW = CumUW+UW;
		CumGCa = CumGCa+GCa;
		CumUN = CumUN+UN;
		CumUP = CumUP+UP;
		CumToCf = CumToCf+ToCf;
		CumToCs = CumToCs+ToCs;
		CumToCcr = CumToCcr+ToCcr;
		CumToCfr = CumToCfr+ToCfr;
		CumToN = CumToN+ToN;
		CumToP = CumToP+ToP;
		CumRtN = CumRtN+RtN;
		CumRtP = CumRtP+RtP;
		CumUWstar = CumUWstar+UWstar;
		CumUCstar = CumUCstar+UCstar;
		// Adding CiC/365 on each daily step gives the annual mean after 365 steps.
		AveCiC = AveCiC+CiC/365;
		AveCiS = AveCiS+Cis/365;

		// yearly calibration of the parameters against the targets
		if (cal>-100) {
		  // This fires only when time is within 0.001 above a multiple of 365, so at 0, 365, 730
		  // and so on. For example, 730.0005 passes.
		  if ((time-365*(int)(time/365))<0.001) {
			 // The step shrinks with time. With cal=0.1 and cale=0.001 at time 365, calibrate is
			 // about 0.0694. Every adjustment below multiplies by 1±calibrate, so a zero parameter
			 // stays zero, and a parameter keeps its sign only while calibrate stays below 1.
			 calibrate = cal*Math.exp(-cale*time);

			 // Raising alphafr raises PHI = alphafr*VC, which lowers Ral. A positive cumulative
			 // Ral is therefore pushed back toward zero.
			 if (CumRal>0) alphafr = alphafr*(1+calibrate);
			 else          alphafr = alphafr*(1-calibrate);
			 
			 // Raising betag lowers b in the quadratic for Cis, which raises its root. This moves
			 // Cis toward Citar from below.
			 if (AveCiS<Citar)   betag = betag*(1+calibrate);
			 else                 betag = betag*(1-calibrate);
			 
			 // With Rh positive, a larger alphaBB shrinks 133333/(alphaBB*betag*Rh) and so raises
			 // CiC.
			 if (AveCiC<Citar)   alphaBB = alphaBB*(1+calibrate);
			 else                alphaBB = alphaBB*(1-calibrate);
			 
			 if (CumGCa<GCatar)   alphaGC = alphaGC*(1+calibrate);
			 else                 alphaGC = alphaGC*(1-calibrate);
			 
			 // gW is raised only if cumulative water uptake is below target and the +1% probe
			 // (UWstar) would have raised it. Otherwise it is lowered. The same rule applies to gC
			 // at the next test.
			 if ((CumUW<UWtar) && (CumUWstar>CumUW))   gW = gW*(1+calibrate);
			 else   gW = gW*(1-calibrate);
			 
			 if ((CumUC<UCtar) && (CumUCstar>CumUC))   gC = gC*(1+calibrate);
			 else   gC = gC*(1-calibrate);
			 
			 if (CumUN<UNtar)   gN = gN*(1+calibrate);
			 else               gN = gN*(1-calibrate);
			 
			 if (CumUP<UPtar)   gP = gP*(1+calibrate);
			 else               gP = gP*(1-calibrate);
			 
			 if (CumToCf<ToCftar)  tauf = tauf*(1+calibrate);
			 else                  tauf = tauf*(1-calibrate);
			 
			 if (CumToCs<ToCstar)  taus = taus*(1+calibrate);
			 else                  taus = taus*(1-calibrate);
			 
			 if (CumToCcr<ToCcrtar) taucr = taucr*(1+calibrate);
			 else                   taucr = taucr*(1-calibrate);
			 
			 if (CumToCfr<ToCfrtar) taufr = taufr*(1+calibrate);
			 else                   taufr = taufr*(1-calibrate);
			 
			 // All four qN ratios move by the same factor, so their ratios to each other are kept
			 // and qtNopt scales by that factor too.
			 if (SN<SNtar) {
				 qNf = qNf*(1+calibrate);
				 qNs = qNs*(1+calibrate);
				 qNcr = qNcr*(1+calibrate);
				 qNfr = qNfr*(1+calibrate);
			 } else {
				 qNf = qNf*(1-calibrate);
				 qNs = qNs*(1-calibrate);
				 qNcr = qNcr*(1-calibrate);
				 qNfr = qNfr*(1-calibrate);
			 }
			 
			 if (SP<SPtar) {
				 qPf = qPf*(1+calibrate);
				 qPs = qPs*(1+calibrate);
				 qPcr = qPcr*(1+calibrate);
				 qPfr = qPfr*(1+calibrate);
			 } else {
				 qPf = qPf*(1-calibrate);
				 qPs = qPs*(1-calibrate);
				 qPcr = qPcr*(1-calibrate);
				 qPfr = qPfr*(1-calibrate);
			 }
			 
			 // Of the translocation fractions, only phiNf and phiPf are tuned. phiNs, phiNcr and
			 // phiNfr keep their values.
			 if (CumRtN<RtNtar)  phiNf = phiNf*(1+calibrate);
			 else                phiNf = phiNf*(1-calibrate);
			 
			 if (CumRtP<RtPtar)  phiPf = phiPf*(1+calibrate);
			 else                phiPf = phiPf*(1-calibrate);
			 
			 // A larger ReqN raises VNo's share of the sum that equals 1, so a larger rN lifts
			 // VN's target.
			 if (VN<VNtar)  rN = rN*(1+calibrate);
			 else           rN = rN*(1-calibrate);
			 
			 if (VP<VPtar)  rP = rP*(1+calibrate);
			 else           rP = rP*(1-calibrate);
			 
			 if (VW<VWtar)  rW = rW*(1+calibrate);
			 else           rW = rW*(1-calibrate);
			 
		  }
		}
	}

	/**
	 * This is one step of the carbon-based variant. Pools are held as carbon (Cf, Cs, Ccr, Cfr),
	 * and N and P amounts come from dividing carbon by the qN and qP ratios. PHI here divides by
	 * the cube root of VN*VP*VW, their geometric mean.
	 */
	public static void mblCodeCarbon() {
		double alphafr = 0.0; // kg · m^2 mol-1
		double VC = 0.0;      // mol C · m-3 C
		double VN = 0.0;      // mol C · m-3 C pool
		double VP = 0.0;      // mol C · m-3 C pool
		double VW = 0.0;      // mol C · m-3 C pool
		double sLA = 0.0; // m2 · kg-1 C Specific leaf area; used to calculate LAI when there's no carbohydrate model
		double Cf = 0.0; // initialize foliage carbon
		double Ta = 0.0; // Average daily air temperature (C)
		double Cs = 0.0; // stem and branches
		double Ccr = 0.0; // coarse roots (> 2 cm)
		double Cfr = 0.0; // fine roots (<= 2 cm)
		double BAX = 0.0; // kg · m-2
		double gammaB = 0.0;
		double qNf = 0.0; // mol N mol-1 C foliage
		double lambda = 0.0;
		double qNs = 0.0; // mol N mol-1 C stem and branches
		double qNcr = 0.0; // mol N mol-1 C coarse roots (> 2 cm)
		double qNfr = 0.0; // mol N mol-1 C fine roots (<= 2 cm)
		double qPfr = 0.0; // mol P mol-1 C fine roots
		double qPs = 0.0; // mol P mol-1 C stem and branches
		double qPcr = 0.0; // mol P mol-1 C coarse roots
		double qPf = 0.0; // mol P mol-1 C foliage
		double VPD = 0.0; // vapor pressure deficit
		double Ca = 0.0; // atmospheric CO2 concentration
		double alphaBB = 0.0; // mol mol-1
		double betag = 0.0;
		double Q10c = 0.0;    // temperature response exponent for carbon variants... Q10 values represent the sensitivity of biological processes or geophysical variables to temperature.
		double gC = 0.0;   // micro mol · mol-1 C · s-1
		double gW = 0.0;   // kg · mol-1 C · s-1
		double kC = 0.0;   // Michaelis-Menten constant micro mol C · mol -1 C
		double kW = 0.0;   // kg C · m-3
		double W = 0.0;    // growing season (m3 · m -3) vol soil water content
		
		// Carbon Sub-Model ------------------------------------------------------------------------------------------------------------------------------------------------
		
		double PHI = alphafr*VC/java.lang.Math.pow(VN*VP*VW,(1.0/3.0));
		
		// Leaf area follows foliage carbon directly, not qNf*Nf.
		double LAI = sLA*Cf;                                // calculate leaf area index
		
		double zeta = 2.07*1.E-6*Ta*Ta-0.663E-3*Ta+0.181;

		double es = 0.61078*1.E-3*Math.exp(17.2690*Ta/(237.3+Ta));
		
		double BT = Cf+Cs+Ccr+Cfr;

		double PSI = gammaB*BAX*BAX/java.lang.Math.pow(BAX+gammaB*BT,2);   // nondimensional parameter for biomass dependent use of stored C     // psi is used in calculating GCa
		
		// calculate the optimum values of qN and qP for the plant
		double qtNopt = (PSI*PHI/(qNf*(1 + PHI))+PSI/(qNfr*(1 + PHI)));
		
		qtNopt = qtNopt+(1-PSI)*lambda/(qNs*(1+lambda))+(1-PSI)/(qNcr*(1+lambda));
		
		qtNopt = 1/qtNopt;
		
		double qtPopt = (PSI*PHI/(qPf*(1.+PHI))+PSI/(qPfr*(1.+PHI)));
		
		qtPopt = qtPopt+(1-PSI)*lambda/(qPs*(1+lambda))+(1-PSI)/(qPcr*(1+lambda));

		qtPopt = 1/qtPopt;
	
		double Rh = (es-VPD)/es;  // relative humidity

		double CiC = Math.max(0,Ca*(1-133333/(alphaBB*betag*Rh)));  // mol mol-1 C using a linear function of relative humidity

		double UCc = gC*VC*java.lang.Math.pow(Q10c,Ta/10)*LAI*CiC/(kC+CiC);

		double gsc = alphaBB*UCc*Rh/(Ca*LAI)+0.000001; // canopy level stomatal conductance for CO2

		// When Vc, Vw, Vn and Vp are updated, UWs and UW are recalculated using the following equations to get the water and carbon uptake for the plant
		double UWc = gsc*zeta*VPD*LAI; // canopy level instantaneous water-uptake rate

		double UWs = gW*VW*Cfr*W/(kW+W);
		                                           
		double gss = 0.000001+UWs/(zeta*(1.E-9+VPD)*LAI); // stomal conductance
		
		double Cis = (133333*gC*VC*java.lang.Math.pow(Q10c,Ta/10)/gss/betag+kC-Ca); // guard cell concentration  

		Cis = 0.5*(-Cis+Math.sqrt(java.lang.Math.pow(Cis,2)+4*kC*Ca));        	
		
		double UCs = 0.012E-3*betag*gss*(Ca-Cis)*LAI/1.6;

		double UC = 0;
		
		double UW = 0;
		
		if (gss<gsc) {
			UC = UCs;
			UW = UWs;
		}
		else {
			UC = UCc;
			UW = UWc;
		}

		double UCcstar = 1.01*gC*VC*java.lang.Math.pow(Q10c,Ta/10)*LAI*CiC/(kC+CiC);          // canopy level instantaneous carbon-assimilation rate
		
		double gscstar = alphaBB*UCcstar*Rh/(Ca*LAI)+1.E-6;     // canopy level stomatal conductance for CO2
		
		double UWsstar = 1.01*gW*VW*Cfr*W/(kW+W);
		
		double gssstar = 1.E-6+UWsstar/(zeta*(1.E-9+VPD)*LAI);
		
		double UCstar = 0;
		
		double UWstar = 0;
		
		if (gss<gscstar) 
			UCstar = UCs;
		else
			UCstar = UCcstar;
		
		if (gssstar<gsc) 
			UWstar = UWsstar;
		else
			UWstar = UWc;	

		double betaal = 0, tauf = 0, taus = 0, taucr = 0, taufr = 0, phiNf = 0, phiNs = 0, phiNcr = 0;
		double phiNfr = 0, phiPf = 0, phiPs = 0, phiPcr = 0, phiPfr = 0, gN = 0, gP = 0, Q10s = 0, N = 0;
		double P = 0, kN = 0, kP = 0, rc = 0, rN = 0, rP = 0, rW = 0, SN = 0, SP = 0, SC = 0, eta = 0;
		double sC = 0, alphaGC = 0, a = 0, CumUWstar = 0;
		
		// Carbon Compartment Submodel --------------------------------------------------------------------------------------------------------------------------------------
		//adjusted Cfr by the growth
		double Ral = betaal*(Cf-PHI*Cfr);

		// Allocation of N to foliage as function of adjusted N-to-carbon ratio
		double RalNf = Ral/qNf;
		
		// Allocation of N to root as function of adjusted N-to-carbon ratio
		double RalNfr = Ral/qNfr;
		
		// Allocation of P to foliage as function of adjusted N-to-carbon ratio
		double RalPf = Ral/qPf;
		
		// Allocation of P to root as function of adjusted N-to-carbon ratio
		double RalPfr = Ral/qPfr;
		
		// Transformation among C compartments by demand
		// Translocation of C in foliage to meet total C demand
		double RtNf = tauf*Cf*phiNf/qNf;
		
		// Translocation of C in stem and branches to meet total C demand
		double RtNs = taus*Cs*phiNs/qNs;
		
		// Translocation of C in coarse roots to meet total C demand
		double RtNcr = taucr*Ccr*phiNcr/qNcr;
		
		// Translocation of C in fine roots to meet total C demand
		double RtNfr = taufr*Cfr*phiNfr/qNfr;
		
		// Total C translocation from C and C compartments to meet total C demand
		double RtN = RtNf+RtNs+RtNcr+RtNfr;
		
		// Translocation of P in foliage to meet total C demand
		double RtPf = tauf*Cf*phiPf/qPf;
		
		// Translocation of P in stem and branches to meet total C demand
		double RtPs = taus*Cs*phiPs/qPs;
		
		// Translocation of P in coarse roots to meet total C demand
		double RtPcr = taucr*Ccr*phiPcr/qPcr;	
		
		// Translocation of P in fine roots to meet total C demand
		double RtPfr = taufr*Cfr*phiPfr/qPfr;	
		
		// Total P translocation from C and C compartments to meet total C demand,
		double RtP = RtPf+RtPs+RtPcr+RtPfr;

		// Uptake of C in the absence of C effects by root from soil
		double UN = gN*VN*java.lang.Math.pow(Q10s,Ta/10)*Cfr*N/(kN+N);	

		// Uptake of P in the absence of C effects by root from soil
		double UP = gP*VP*java.lang.Math.pow(Q10s,Ta/10)*Cfr*P/(kP+P);
		
		// Foliage litterfall as function of total leaf area and C in foliage compartment
		// release of c from foliage to heteroterphic soil respiration
		double ToCf = tauf*Cf;
		
		// release of c from stem to heteroterphic soil respiration
		double ToCs = taus*Cs;
		
		// release of c from coarse roots to heteroterphic soil respiration
		double ToCcr = taucr*Ccr;
		
		// release of c from fine roots to heteroterphic soil respiration
		double ToCfr = taufr*Cfr;
		
		// Total c to heteroterphic soil respiration
		double ToC = ToCf+ToCs+ToCcr+ToCfr;

		// release of C from foliage compartment to mineral soil C pool
		double ToNf = tauf*Cf*(1-phiNf)/qNf;
		
		// release of C from stem compartment to mineral soil C pool
		double ToNs = taus*Cs*(1-phiNs)/qNs;
		
		// release of C from coarse roots compartment to mineral soil C pool
		double ToNcr = taucr*Ccr*(1-phiNcr)/qNcr;
		
		// release of C from fine roots compartment to mineral soil C pool
		double ToNfr = taufr*Cfr*(1-phiNfr)/qNfr;
		
		// Total C to mineral soil C pool
		double ToN = ToNf+ToNs+ToNcr+ToNfr;
		
		// release of P from foliage compartment to mineral soil P pool
		double ToPf = tauf*Cf*(1-phiPf)/qPf;
		
		// release of P from stem compartment to mineral soil P pool
		double ToPs = taus*Cs*(1-phiPs)/qPs;
		
		// release of P from coarse root compartment to mineral soil P pool
		double ToPcr = taucr*Ccr*(1-phiPcr)/qPcr;
		
		// release of P from fine root compartment to mineral soil P pool
		double ToPfr = taufr*Cfr*(1-phiPfr)/qPfr;
		
		// Total P to mineral soil P pool
		double ToP = ToPf+ToPs+ToPcr+ToPfr;

		// Sink strength in each compartment
		double ReqC = rc*ToC*java.lang.Math.pow(SN*SP*ToC*ToC/(ToN*ToP*sC*SC),eta);

		double ReqN = rN*ToN*java.lang.Math.pow(SC*SP*ToN*ToN/(ToC*ToP*SN*SN),eta);

		double ReqP = rP*ToP*java.lang.Math.pow(SC*SN*ToP*ToP/(ToC*ToN*SP*SP),eta);

		double ReqW = rW*UWc;

		// dynamic internal recycle
		double ThetaC = Math.max(0.000001,UCc/VC);
		
		double ThetaN = Math.max(0.000001,UN/VN);
		
		double ThetaP = Math.max(0.000001,UP/VP);
		                                                      
		double ThetaW = Math.max(0.000001,UWs/VW);

		// As in mblCodeNitrogen, VCo through VWo always sum to 1.
		double VCo = ReqN/ThetaN + ReqP/ThetaP + ReqW/ThetaW;
		
		VCo = ThetaC*VCo/ReqC;
		
		VCo = 1/(1+VCo);
		
		double VNo = VCo*ThetaC*ReqN/(ThetaN*ReqC);
		
		double VPo = VCo*ThetaC*ReqP/(ThetaP*ReqC);
		
		double VWo = VCo*ThetaC*ReqW/(ThetaW*ReqC);

		double GCa = alphaGC*SC*SN*SP;              // Consumption of C from plant C pool for growth in each compartment
		
		double DeltaBt = GCa-ToC;
		
		// The four growth shares sum to DeltaBt, as in mblCodeNitrogen.
		double GCaf = DeltaBt*PSI*PHI/(1+PHI)+ToCf;
		
		double GCas = DeltaBt*(1-PSI)*lambda/(1+lambda)+ToCs;
		
		double GCacr = DeltaBt*(1-PSI)/(1+lambda)+ToCcr;
		
		double GCafr = DeltaBt*PSI/(1+PHI)+ToCfr;

		// Variance of C in various compartments as a function of C consumption for growth
		double GNaf = GCaf/qNf;
		
		double GNas = GCas/qNs;
		
		double GNacr = GCacr/qNcr;
		
		double GNafr = GCafr/qNfr;
		
		double GNa = GNaf+GNas+GNacr+GNafr;

		// Variance of C in various compartments as a function of C consumption for growth
		double GPaf = GCaf/qPf;
		
		double GPas = GCas/qPs;
		
		double GPacr = GCacr/qPcr;
		
		double GPafr = GCafr/qPfr;
		
		double GPa = GPaf+GPas+GPacr+GPafr;

		// Use process equations
		double DeltaCf = GCaf-ToCf-Ral;
		
		double DeltaCs = GCas-ToCs;
		
		double DeltaCcr = GCacr-ToCcr;
		
		double DeltaCfr = GCafr-ToCfr+Ral;
		
		double DeltaSC = UC-GCa+Ral-Ral;                          // the Ral terms cancel exactly
		
		double DeltaSN = UN-GNa+RtN+RalNf-RalNfr;   	     
		
		double DeltaSP = UP-GPa+RtP+RalPf-RalPfr;

		Cf = Cf+DeltaCf;
		
		Cs = Cs+DeltaCs;
		
		Ccr = Ccr+DeltaCcr;
		
		Cfr = Cfr+DeltaCfr;   	

		VC = VC+a*(VCo-VC);
		
		VN = VN+a*(VNo-VN);
		
		VP = VP+a*(VPo-VP);
		
		VW = VW+a*(VWo-VW);
		
		SC = SC+DeltaSC;
		
		SN = SN+DeltaSN;
		
		SP = SP+DeltaSP;

		double CumRal = 0, CumUCs = 0, CumUCc = 0, CumUC = 0, CumUWc = 0, CumUWs = 0, CumUW = 0, CumGCa = 0;
		double CumUN = 0, CumUP = 0, CumToCf = 0, CumToCs = 0, CumToCcr = 0, CumToCfr = 0, CumToN = 0, CumToP = 0;
		double CumRtN = 0, CumRtP = 0, CumUCstar = 0, AveCiC = 0, AveCiS = 0, cal = 0, time = 0, cale = 0, calibrate = 0;
		double Citar = 0, GCatar = 0, UCtar = 0, UWtar = 0, UNtar = 0, UPtar = 0;
		double ToCftar = 0, ToCstar = 0, ToCcrtar = 0, ToCfrtar = 0;
		double SNtar = 0, SPtar = 0, RtNtar = 0, RtPtar = 0, VNtar = 0, VPtar = 0, VWtar = 0;
		
		CumRal = CumRal+Ral;
		CumUCs = CumUCs+UCs;
		CumUCc = CumUCc+UCc;
		CumUC = CumUC+UC;
		CumUWc = CumUWc+UWc;
		CumUWs = CumUWs+UWs;
		CumUW = CumUW+UW;
		CumGCa = CumGCa+GCa;
		CumUN = CumUN+UN;
		CumUP = CumUP+UP;
		CumToCf = CumToCf+ToCf;
		CumToCs = CumToCs+ToCs;
		CumToCcr = CumToCcr+ToCcr;
		CumToCfr = CumToCfr+ToCfr;
		CumToN = CumToN+ToN;
		CumToP = CumToP+ToP;
		CumRtN = CumRtN+RtN;
		CumRtP = CumRtP+RtP;
		CumUCstar = CumUCstar+UCstar;
		CumUWstar = CumUWstar+UWstar;
		AveCiC = AveCiC+CiC/365;
		AveCiS = AveCiS+Cis/365;
		
		// yearly calibration of the parameters against the targets
		if (cal>-100) {
			// Same yearly trigger, decay and direction rules as in mblCodeNitrogen.
			if ((time-365*(int)(time/365))<0.001) {
				calibrate = cal*Math.exp(-cale*time);
				if (CumRal>0)
					alphafr = alphafr*(1+calibrate);
				else
					alphafr = alphafr*(1-calibrate);
				if (AveCiS<Citar)
					betag = betag*(1+calibrate);
				else
					betag = betag*(1-calibrate);
				if (AveCiC<Citar)
					alphaBB = alphaBB*(1+calibrate);
				else
					alphaBB = alphaBB*(1-calibrate);
				if (CumGCa<GCatar) {
					alphaGC = alphaGC*(1+calibrate);
				}else
					alphaGC = alphaGC*(1-calibrate);
				if ((CumUW<UWtar)&&(CumUWstar>CumUW)) 
					gW = gW*(1+calibrate);
				else
					gW = gW*(1-calibrate);
				if ((CumUC<UCtar)&&(CumUCstar>CumUC))
					gC = gC*(1+calibrate);
				else
					gC = gC*(1-calibrate);
				if (CumUN<UNtar)
					gN = gN*(1+calibrate);
				else
					gN = gN*(1-calibrate);
				if (CumUP<UPtar)
					gP = gP*(1+calibrate);
				else
					gP = gP*(1-calibrate);
				if (CumToCf<ToCftar)
					tauf = tauf*(1+calibrate);
				else
					tauf = tauf*(1-calibrate);
				if (CumToCs<ToCstar)
					taus = taus*(1+calibrate);
				else
					taus = taus*(1-calibrate);
				if (CumToCcr<ToCcrtar)
					taucr = taucr*(1+calibrate);
				else
					taucr = taucr*(1-calibrate);
				if (CumToCfr<ToCfrtar)
					taufr = taufr*(1+calibrate);
				else
					taufr = taufr*(1-calibrate);
				if (SN<SNtar) {
					qNf = qNf*(1+calibrate);
					qNs = qNs*(1+calibrate);
					qNcr = qNcr*(1+calibrate);
					qNfr = qNfr*(1+calibrate);
				} else {
					qNf = qNf*(1-calibrate);
					qNs = qNs*(1-calibrate);
					qNcr = qNcr*(1-calibrate);
					qNfr = qNfr*(1-calibrate);
				}
				if (SP<SPtar) {
					qPf = qPf*(1+calibrate);
					qPs = qPs*(1+calibrate);
					qPcr = qPcr*(1+calibrate);
					qPfr = qPfr*(1+calibrate);
				} else {
					qPf = qPf*(1-calibrate);
					qPs = qPs*(1-calibrate);
					qPcr = qPcr*(1-calibrate);
					qPfr = qPfr*(1-calibrate);
				}
				if (CumRtN<RtNtar) 
					phiNf = phiNf*(1+calibrate);
				else
					phiNf = phiNf*(1-calibrate);
				if (CumRtP<RtPtar)
					phiPf = phiPf*(1+calibrate);
				else
					phiPf = phiPf*(1-calibrate);
				if (VN<VNtar)
					rN = rN*(1+calibrate);
				else 
					rN = rN*(1-calibrate);
				if (VP<VPtar)
					rP = rP*(1+calibrate);
				else
					rP = rP*(1-calibrate);
				if (VW<VWtar)
					rW = rW*(1+calibrate);
				else 
					rW = rW*(1-calibrate);
			}
		}
	}
}
